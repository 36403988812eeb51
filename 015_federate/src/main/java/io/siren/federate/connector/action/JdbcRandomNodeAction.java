/*
 * Runs a request either locally or on a randomly chosen node whose connector.jdbc attribute is
 * true, depending on the connector's JDBC node attribute setting read at construction. When that
 * flag is set, doExecute checks cluster blocks and runs executeRequest on the thread pool named by
 * executorName. Otherwise it forwards the request under the same action name to one matching node
 * and decodes the reply with readResponse. Subclasses provide the block check, the local execution
 * and the response reader.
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
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

public abstract class JdbcRandomNodeAction<Request extends ActionRequest, Response extends ActionResponse>
        extends HandledTransportAction<Request, Response> {
    protected final boolean routeByClusterState;
    private final String executorName;
    protected final ThreadPool threadPool;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final Settings settings;

    public JdbcRandomNodeAction(Settings settings, String actionName, TransportService transportService,
                                ClusterService clusterService, ActionFilters actionFilters,
                                Writeable.Reader<Request> requestReader, ThreadPool threadPool) {
        // The direct executor means doExecute runs on the calling thread; the actual work moves to
        // the named pool in checkBlocksAndExecute.
        super(actionName, transportService, actionFilters, requestReader, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.transportService = transportService;
        this.clusterService = clusterService;
        // True sends requests to local execution; false forwards them to a random JDBC node.
        this.routeByClusterState = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        // The pool name is taken once here, so executorName must return a usable value during
        // construction, and later changes are not picked up.
        this.executorName = executorName();
        this.settings = settings;
        this.threadPool = threadPool;
    }

    protected abstract String executorName();

    protected abstract Response readResponse(StreamInput in) throws IOException;

    protected abstract void executeRequest(Request request, ActionListener<Response> listener) throws Exception;

    /**
     * Overload that receives the task; by default it drops the task and calls the two-argument
     * form, so subclasses that need the task override this one.
     */
    protected void executeRequest(Request request, ActionListener<Response> listener, Task task) throws Exception {
        executeRequest(request, listener);
    }

    /**
     * Uses the attribute:value node selector, so a node matches only when its connector.jdbc
     * attribute is true; the result is an array of node ids.
     */
    protected String[] resolveJdbcNodes(DiscoveryNodes nodes) {
        return nodes.resolveNodes("connector.jdbc" + ":true");
    }

    /**
     * Check if this transport can process the supplied request at this moment.
     * @param request the request to be processed
     * @param clusterState the current cluster state
     * @return the ClusterBlockException if there is a reason why the request cannot be processed at this time
     */
    protected abstract ClusterBlockException checkBlocks(Request request, ClusterState clusterState);

    /**
     * A non-null block fails the listener without queueing anything; otherwise execution goes to
     * the named pool, and ActionRunnable passes any exception thrown there to the listener.
     */
    private void checkBlocksAndExecute(ClusterState cs, final Task task, final Request request, ActionListener<Response> listener) {
        final ClusterBlockException block = checkBlocks(request, cs);
        if (block != null) {
            listener.onFailure(block);
            return;
        }

        threadPool.executor(executorName).execute(new ActionRunnable<Response>(listener) {
            @Override
            protected void doRun() throws Exception {
                executeRequest(request, listener, task);
            }
        });
    }

    private void sendToRandomJdbcNode(ClusterState clusterState, Request request, ActionListener<Response> listener) {
        final DiscoveryNodes nodes = clusterState.nodes();
        String[] jdbcNodes = resolveJdbcNodes(nodes);
        if(jdbcNodes.length == 0) {
            listener.onFailure(new ElasticsearchException("There are no connector nodes with JDBC enabled that can process the request at this time."));
            return;
        }

        // Picks uniformly from 0 to length minus 1; with three nodes the ordinal is 0, 1 or 2.
        int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
        DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);

        // The request goes out under this action's own name, so the receiving node handles it
        // through this same action and its own routing flag.
        transportService.sendRequest(targetNode, actionName, request, new ActionListenerResponseHandler<Response>(listener,
                this::readResponse, TransportResponseHandler.TRANSPORT_WORKER) {

            @Override
            public void handleException(TransportException exp) {
                listener.onFailure(exp);
            }

        });
    }

    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        ClusterState state = clusterService.state();

        // Callers without a task skip this step; otherwise the request is tagged with this node id
        // and task id so it is linked as a child of that task.
        if(task != null) {
            // Register the current task as the parent of the request.
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        if(routeByClusterState) {
            checkBlocksAndExecute(state, task, request, listener);
        } else {
            sendToRandomJdbcNode(state, request, listener);
        }
    }
}
