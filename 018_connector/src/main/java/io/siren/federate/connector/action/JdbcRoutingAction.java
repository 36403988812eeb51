/*
 * Runs a connector request either on this node or on another node chosen at random. The choice is
 * fixed at construction from the JDBC node attribute setting. When local, doExecute checks the
 * subclass's cluster block and then hands the work to the thread pool named by executorName(),
 * where executeRequest runs. When remote, it resolves the nodes whose attributes match
 * "connector.jdbc:true", picks one uniformly, and sends the same action name and request over the
 * transport layer. The reply is decoded with readResponse.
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
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action that either executes the request on the local node or forwards it
 * to a randomly chosen node with the JDBC connector enabled.
 */
public abstract class JdbcRoutingAction<Request extends ActionRequest, Response extends ActionResponse>
        extends HandledTransportAction<Request, Response> {

    /**
     * Read once from the node settings, so a running node never switches between executing and
     * forwarding.
     */
    private final boolean executeLocally;
    /**
     * Cached because it is resolved during construction, not per request.
     */
    private final String executorName;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final ThreadPool threadPool;
    protected final Settings settings;

    protected JdbcRoutingAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, Writeable.Reader<Request> request) {
        // Always builds the action with the flag that allows the circuit breaker to trip.
        this(settings, actionName, true,  transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, request);
    }

    private JdbcRoutingAction(Settings settings, String actionName, boolean canTripCircuitBreaker, TransportService transportService, ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, Writeable.Reader<Request> request) {
        // With the direct executor, doExecute runs on the thread that received the request, so
        // both branches below start on that thread.
        super(actionName, canTripCircuitBreaker, transportService, actionFilters, request, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
        this.settings = settings;
        this.executeLocally = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        // This abstract call runs inside the superclass constructor, before any subclass field is
        // assigned, so implementations must return a value that does not depend on their own
        // state.
        this.executorName = executorName();
    }

    protected abstract String executorName();

    protected abstract Response readResponse(StreamInput in) throws IOException;

    protected abstract void executeRequest(Request request, ActionListener<Response> listener) throws Exception;

    /**
     * Subclasses that need the task can override this; the default drops the task and calls the
     * two-argument form.
     */
    protected void executeRequest(Request request, ActionListener<Response> listener, Task esTask) throws Exception {
        executeRequest(request, listener);
    }

    protected abstract ClusterBlockException checkClusterBlock(Request request, ClusterState state);

    /**
     * Every call must come through the task-aware overload; a call without a task is rejected with
     * an exception.
     */
    protected final void doExecute(Request request, ActionListener<Response> listener) {
        throw new UnsupportedOperationException("task parameter is required for this operation");
    }

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        ClusterState clusterState = clusterService.state();

        // Try to set the parent task on the request if we have one
        if (task != null) {
            // Marks the request as a child of the current task on this node, so the work done for
            // it, here or on the forwarded node, is linked to the caller's task.
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        final DiscoveryNodes nodes = clusterState.nodes();
        if (executeLocally) {
            // A non-null result means the cluster state blocks the operation, and the request
            // fails without being scheduled.
            ClusterBlockException blockException = checkClusterBlock(request, clusterState);
            if (blockException != null) {
                listener.onFailure(blockException);
            } else {
                ActionListener<Response> delegate = new ActionListener<Response>() {
                    @Override
                    public void onResponse(Response response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onFailure(Exception t) {
                        listener.onFailure(t);
                    }
                };
                // If executeRequest throws, ActionRunnable passes the exception to the delegate's
                // onFailure, so the caller's listener always hears back.
                threadPool.executor(executorName).execute(new ActionRunnable<Response>(delegate) {
                    protected void doRun() throws Exception {
                        JdbcRoutingAction.this.executeRequest(request, this.listener, task);
                    }
                });
            }
        } else {
            // Route the request to a random node that has the JDBC connector enabled
            String[] jdbcNodes = nodes.resolveNodes(new String[]{"connector.jdbc" + ":true"});
            // An empty result means no node in the current cluster state carries the attribute, so
            // the request fails at once rather than being sent.
            if (jdbcNodes.length == 0) {
                listener.onFailure(new ElasticsearchException("There are no connector nodes with JDBC enabled that can process the request at this time.", new Object[0]));
                return;
            }

            // The upper bound is exclusive, so with 3 matching nodes the ordinal is 0, 1 or 2,
            // each equally likely.
            int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
            DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);
            this.transportService.sendRequest(targetNode, this.actionName, request, new ActionListenerResponseHandler<Response>(listener, this::readResponse, TransportResponseHandler.TRANSPORT_WORKER) {
                // Transport failures, such as the chosen node leaving, go straight to the caller;
                // no other node is tried.
                public void handleException(TransportException exp) {
                    listener.onFailure(exp);
                }
            });
        }
    }
}
