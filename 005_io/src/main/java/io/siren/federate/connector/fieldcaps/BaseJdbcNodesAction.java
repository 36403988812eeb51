/*
 * Runs a request either on this node or on one randomly chosen node with the connector.jdbc
 * attribute, depending on a connector setting read at construction. doExecute links the request to
 * the calling task. It then either checks cluster blocks and hands execution to a named thread
 * pool, or forwards the request under this same action name to a JDBC node and decodes its reply.
 * Subclasses supply the executor name, the response reader, the block check and the actual work in
 * executeRequest.
 */
package io.siren.federate.connector.fieldcaps;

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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Executes a transport request locally or on a random JDBC node
 */
public abstract class BaseJdbcNodesAction<Request extends ActionRequest, Response extends ActionResponse> extends HandledTransportAction<Request, Response> {

    /**
     * Read once from the settings at construction. When true, the request runs locally after a
     * block check; when false, it goes to a random JDBC node.
     */
    protected final boolean routeByClusterState;
    private final String executorName;
    protected final ThreadPool threadPool;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final Settings settings;

    public BaseJdbcNodesAction(Settings settings, String actionName, TransportService transportService, ClusterService clusterService,
            ActionFilters actionFilters, Writeable.Reader<Request> requestReader, ThreadPool threadPool) {
        // The direct executor runs doExecute on the calling thread; executeWithBlockCheck moves
        // the real work to the executor named by getExecutorName.
        super(actionName, transportService, actionFilters, requestReader, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.routeByClusterState = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        // This calls a subclass method from the constructor, so a subclass implementation must not
        // rely on its own fields being initialized yet.
        this.executorName = getExecutorName();
        this.settings = settings;
        this.threadPool = threadPool;
    }

    protected abstract String getExecutorName();

    protected abstract Response readResponse(StreamInput in) throws IOException;

    protected abstract void executeRequest(Request request, ActionListener<Response> listener) throws Exception;

    /**
     * Hook for subclasses that need the task; by default the task is dropped and executeRequest
     * runs.
     */
    protected void executeWithTask(Request request, ActionListener<Response> listener, Task task) throws Exception {
        executeRequest(request, listener);
    }

    protected String[] resolveJdbcNodes(DiscoveryNodes nodes) {
        // The expression connector.jdbc:true selects nodes whose attribute connector.jdbc equals
        // true and yields their node IDs; an empty array means none qualify.
        return nodes.resolveNodes(new String[] {"connector.jdbc".concat(":true")});
    }

    /**
     * Get the cluster block exception for the given request and cluster state (if any). A non-null result
     * fails the request before it is executed locally.
     */
    protected abstract ClusterBlockException checkClusterBlock(Request request, ClusterState state);

    private void executeWithBlockCheck(ClusterState clusterState, Task task, Request request, ActionListener<Response> listener) {
        // A block fails the listener before anything is queued on the thread pool.
        ClusterBlockException blockException = checkClusterBlock(request, clusterState);
        if (blockException != null) {
            listener.onFailure(blockException);
            return;
        }
        // ActionRunnable routes any exception from doRun, including one thrown by executeRequest,
        // to the listener's onFailure.
        threadPool.executor(executorName).execute(new ActionRunnable<Response>(listener) {
            @Override
            protected void doRun() throws Exception {
                executeWithTask(request, listener, task);
            }
        });
    }

    private void executeOnJdbcNode(ClusterState clusterState, Request request, ActionListener<Response> listener) {
            DiscoveryNodes nodes = clusterState.nodes();
            String[] jdbcNodes = resolveJdbcNodes(nodes);
            if (jdbcNodes.length == 0) {
                listener.onFailure(new ElasticsearchException(
                    "There are no connector nodes with JDBC enabled that can process the request at this time."));
                return;
            }

            // Assign a random JDBC node for executing the operation
            int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
            // The upper bound of nextInt is exclusive, so with three nodes the ordinal is 0, 1 or
            // 2, which is always a valid position in the array.
            DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);

            // The request goes out under this class's own action name, and readResponse decodes
            // the reply on the transport worker thread.
            transportService.sendRequest(targetNode, actionName, request, new ActionListenerResponseHandler<Response>(listener, this::readResponse, TransportResponseHandler.TRANSPORT_WORKER) {
                @Override
                public void handleException(TransportException exp) {
                    listener.onFailure(exp);
                }
            });
    }

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        // link the request to the current task as its parent, if there is one
        ClusterState clusterState = clusterService.state();
        // The parent ID pairs the local node ID with the task ID, so the child work can be tied
        // back to this task on whichever node runs it.
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        if (routeByClusterState) {
            executeWithBlockCheck(clusterState, task, request, listener);
        } else {
            executeOnJdbcNode(clusterState, request, listener);
        }
    }
}
