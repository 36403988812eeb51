/*
 * Base transport action that runs a request on a node with the connector JDBC attribute. doExecute
 * branches on localExecution, which is read from this node's settings at construction. If it is
 * set, doExecute checks cluster blocks through checkBlock and submits executeTask, which defaults
 * to executeRequest, to the thread pool named by executorName. Otherwise it forwards the same
 * action to a randomly chosen JDBC node and decodes the reply with readResponse. Subclasses supply
 * those four abstract methods.
 */
package io.siren.federate.connector.action;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionRunnable;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportService;

/**
 * The class that handles the transport call to a JDBC node.
 * The request runs locally when this node has JDBC enabled, otherwise it
 * is sent to a random node that has.
 */
public abstract class JdbcNodeTransportAction<Request extends ActionRequest, Response extends ActionResponse>
  extends HandledTransportAction<Request, Response> {
  /**
   * True when this node's settings enable the JDBC node attribute, and fixed for the life of the
   * object.
   */
  private final boolean localExecution;
  /**
   * Resolved once in the constructor by calling the abstract executorName. An override therefore
   * runs before the subclass's own fields are assigned and must not rely on them.
   */
  private final String executor;
  protected final TransportService transportService;
  protected final ClusterService clusterService;
  protected final Settings actionSettings;
  private final ThreadPool threadPool;

  protected JdbcNodeTransportAction(Settings settings, String actionName, TransportService transportService,
                                    ClusterService clusterService, ThreadPool threadPool,
                                    ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                    Writeable.Reader<Request> request) {
    // The public constructor always passes canTripCircuitBreaker as true.
    this(settings, actionName, true, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, request);
  }

  private JdbcNodeTransportAction(Settings settings, String actionName, boolean canTripCircuitBreaker,
                                  TransportService transportService, ClusterService clusterService,
                                  ThreadPool threadPool, ActionFilters actionFilters,
                                  IndexNameExpressionResolver indexNameExpressionResolver,
                                  Writeable.Reader<Request> request) {
    // Requests from other nodes are handled on the calling thread; doExecute hands the work to the
    // executor.
    super(actionName, canTripCircuitBreaker, transportService, actionFilters, request,
      EsExecutors.DIRECT_EXECUTOR_SERVICE);
    this.threadPool = threadPool;
    this.transportService = transportService;
    this.clusterService = clusterService;
    this.localExecution = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
    this.executor = executorName();
    this.actionSettings = settings;
  }

  /**
   * The name of the thread pool executor that runs the request locally.
   */
  protected abstract String executorName();

  protected abstract Response readResponse(StreamInput in) throws IOException;

  protected abstract void executeRequest(Request request, ActionListener<Response> listener) throws Exception;

  /**
   * Checks if the request can run when the cluster is blocked.
   */
  protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

  /**
   * Runs on the executor thread. The default ignores parentTask and delegates to executeRequest,
   * and subclasses can override it to use the task.
   */
  protected void executeTask(Request request, ActionListener<Response> listener, Task parentTask) throws Exception {
    executeRequest(request, listener);
  }


  @Override
  protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
    ClusterState clusterState = clusterService.state();
    // When a task is given, the request is linked to it as parent using this node's id, before the
    // request runs locally or is sent on.
    if (task != null) {
      request.setParentTask(clusterService.localNode().getId(), task.getId());
    }
    DiscoveryNodes nodes = clusterState.nodes();
    if (localExecution) {
      // Blocks are checked against this node's cluster state before any work is queued, so a
      // blocked request fails at once without using the executor.
      ClusterBlockException blockException = checkBlock(request, clusterState);
      if (blockException != null) {
        listener.onFailure(blockException);
      } else {

        ActionListener<Response> delegate = new ActionListener<Response>() {
          public void handleResponse(Response response) {
            listener.onResponse(response);
          }

          @Override
          public void onFailure(Exception t) {
            listener.onFailure(t);
          }

          @Override
          public void onResponse(Response o) {
            handleResponse(o);
          }
        };

        // Moves the work to the named pool so the calling thread is not held, given that the
        // direct executor runs incoming requests on it. ActionRunnable reports an exception thrown
        // by doRun to its listener.
        threadPool.executor(executor).execute(new ActionRunnable(delegate) {
          @Override
          protected void doRun() throws Exception {
            executeTask(request, listener, task);
          }
        });


      }
    } else {
      // A node filter in attribute:value form, so resolveNodes returns the ids of nodes whose
      // connector.jdbc attribute is true.
      final String filter = "connector.jdbc".concat(":true");
      String [] jdbcNodes = nodes.resolveNodes(filter);
      // With no matching node, nothing can run the request, so it fails immediately instead of
      // being sent.
      if (jdbcNodes.length == 0) {
        listener.onFailure(new ElasticsearchException("There are no connector nodes with JDBC enabled that " +
          "can process the request at this time."));
      } else {
        // Picks uniformly among the matching nodes. For example, with 3 ids, nextInt(0, 3) yields
        // 0, 1 or 2, which spreads requests across them.
        int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
        DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);
        // Sends under the same action name, so the target's handler for this action runs it. The
        // reply is decoded with readResponse and handled on the receiving thread.
        transportService.sendRequest(targetNode, actionName, request,
          new ActionListenerResponseHandler<Response>(listener, this::readResponse, EsExecutors.DIRECT_EXECUTOR_SERVICE) {
            // Transport errors go straight to the caller's listener.
            @Override
            public void handleException(TransportException exp) {
              listener.onFailure(exp);
            }
          });
      }
    }
  }
}
