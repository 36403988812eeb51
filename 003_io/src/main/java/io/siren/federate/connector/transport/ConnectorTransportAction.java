package io.siren.federate.connector.transport;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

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
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs a connector request on a node with JDBC enabled (node attribute connector.jdbc). A request
 * received by such a node runs there, on the executor of {@link #executor(ThreadPool)}, after the
 * cluster block check; any other node forwards it under the same action name to a random node with
 * JDBC enabled.
 */
public abstract class ConnectorTransportAction<Request extends ActionRequest, Response extends ActionResponse>
        extends HandledTransportAction<Request, Response> {

    protected final Settings settings;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final ThreadPool threadPool;

    protected ConnectorTransportAction(Settings settings, String actionName, TransportService transportService,
                                       ClusterService clusterService, ActionFilters actionFilters,
                                       Writeable.Reader<Request> requestReader, ThreadPool threadPool) {
        // The work is handed to executor(threadPool) below, so receiving the request needs no
        // thread hop.
        super(actionName, transportService, actionFilters, requestReader, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.settings = settings;
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
    }

    /**
     * The executor the request runs on, on a node with JDBC enabled.
     */
    protected abstract ExecutorService executor(ThreadPool threadPool);

    protected abstract Response readResponse(StreamInput in) throws IOException;

    protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

    /**
     * Runs the request on this node.
     */
    protected abstract void doExecute(Request request, ActionListener<Response> listener) throws Exception;

    /**
     * Runs the request on this node, under the task of the request.
     */
    protected void doExecute(Request request, ActionListener<Response> listener, Task task) throws Exception {
        doExecute(request, listener);
    }

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        final ClusterState state = clusterService.state();
        if (isJdbcNode(state.nodes().getLocalNode())) {
            final ClusterBlockException blockException = checkBlock(request, state);
            if (blockException != null) {
                listener.onFailure(blockException);
                return;
            }
            executor(threadPool).execute(new ActionRunnable<>(listener) {
                @Override
                protected void doRun() throws Exception {
                    doExecute(request, listener, task);
                }
            });
            return;
        }

        final List<DiscoveryNode> jdbcNodes = state.nodes().stream()
                .filter(ConnectorTransportAction::isJdbcNode)
                .collect(Collectors.toList());
        if (jdbcNodes.isEmpty()) {
            listener.onFailure(new ElasticsearchException(
                    "There are no connector nodes with JDBC enabled that can process the request at this time."));
            return;
        }
        final DiscoveryNode target = jdbcNodes.get(ThreadLocalRandom.current().nextInt(jdbcNodes.size()));
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }
        transportService.sendRequest(target, actionName, request,
                new ActionListenerResponseHandler<>(listener, this::readResponse, EsExecutors.DIRECT_EXECUTOR_SERVICE));
    }

    private static boolean isJdbcNode(DiscoveryNode node) {
        return node != null
                && Boolean.parseBoolean(node.getAttributes().get(ConnectorSettings.jdbcNodeAttributePrefix));
    }
}
