package io.siren.federate.connector.action;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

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

/**
 * The base Connector "federated" transport action base class.
 * <p>
 * This transport action performs the dispatching of requests to the proper connector node. This behaviour
 * changes depending on whether the action is executed locally or remotely. The decision if process remotely
 * is solely based on the {@code execute local} flag.
 * <p>
 * If executed locally the action is executed on the local executor. Otherwise, the
 * request gets dispatched to a random node with JDBC enabled. If there are no such nodes, the listener
 * is notified with an ElasticsearchException signalling the error.
 *
 * @param <Request> extends {@link ActionRequest}
 * @param <Response> extends {@link ActionResponse}
 */
public abstract class ConnectorTransportAction<Request extends ActionRequest, Response extends ActionResponse>
    extends HandledTransportAction<Request, Response> {

    /**
     * Read once from ConnectorSettings.EXECUTE_LOCALLY at construction. Later changes to the
     * setting do not switch routing for this instance.
     */
    private final boolean executeLocally;
    private final String executorName;
    protected final ThreadPool threadPool;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final Settings settings;

    public ConnectorTransportAction(Settings settings, String actionName, TransportService transportService,
            ClusterService clusterService, ActionFilters actionFilters, Writeable.Reader<Request> requestReader,
            ThreadPool threadPool) {
        super(actionName, transportService, actionFilters, requestReader);
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.executeLocally = ConnectorSettings.EXECUTE_LOCALLY.get(settings);
        // getExecutorName runs inside the constructor, before subclass fields are assigned, so
        // overrides must not depend on their own instance state.
        this.executorName = this.getExecutorName();
        this.settings = settings;
        this.threadPool = threadPool;
    }

    /**
     * Same setup as the Writeable.Reader variant, for requests created by a Supplier.
     */
    public ConnectorTransportAction(Settings settings, String actionName, TransportService transportService,
            ClusterService clusterService, ActionFilters actionFilters, Supplier<Request> requestSupplier,
            ThreadPool threadPool) {
        super(actionName, transportService, actionFilters, requestSupplier);
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.executeLocally = ConnectorSettings.EXECUTE_LOCALLY.get(settings);
        this.executorName = this.getExecutorName();
        this.settings = settings;
        this.threadPool = threadPool;
    }

    //
    // Action contract
    // ---------------------------------------------------------------------------------------------

    /**
     * Indicates the name of the executor service to use for this action.
     */
    protected abstract String getExecutorName();

    /**
     * Reads the response from the serialized form.
     */
    protected abstract Response readResponse(final StreamInput in) throws IOException;

    /**
     * Executes the action request.
     * @param request The action request
     * @param listener The response listener
     * @throws Exception
     */
    protected abstract void executeRequest(final Request request, final ActionListener<Response> listener) throws Exception;

    /**
     * Override this operation if access to the task parameter is needed
     */
    protected void executeRequest(final Request request, final ActionListener<Response> listener, final Task esTask)
            throws Exception
    {
        // By default the task is ignored and the two-argument form runs.
        this.executeRequest(request, listener);
    }

    /**
     * Check and return by this action, a {@link ClusterBlockException} if any blocks with the action, request
     * and state at the moment the request is executed.
     */
    protected abstract ClusterBlockException checkBlock(final Request request, final ClusterState state);

    /**
     * Executes the request locally or forwards it to a random connector node with JDBC enabled.
     */
    protected void doExecute(final Task task, final Request request, final ActionListener<Response> listener) {
        ClusterState clusterState = clusterService.state();
        // With a task, the request is recorded as its child on this node. A null task leaves the
        // request without a parent.
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }
        DiscoveryNodes nodes = clusterState.nodes();

        if (executeLocally) {
            // Blocks are checked only on the local path, against the state read at the start of
            // this call.
            ClusterBlockException blockException = this.checkBlock(request, clusterState);
            if (blockException != null) {
                listener.onFailure(blockException);
                return;
            }

            ActionListener<Response> delegate = new ActionListener<Response>() {

                @Override
                public void onResponse(final Response response) {
                    listener.onResponse(response);
                }

                @Override
                public void onFailure(Exception t) {
                    listener.onFailure(t);
                }
            };

            // The request runs on the named executor, not the calling thread. An exception thrown
            // from doRun goes to the delegate's onFailure, which forwards it to the listener.
            threadPool.executor(executorName).execute(new ActionRunnable<Response>(delegate) {
                @Override
                protected void doRun() throws Exception {
                    executeRequest(request, listener, task);
                }
            });

        } else {
            // Candidates are nodes whose connector.jdbc attribute is true, returned as node ids.
            // The local node qualifies too if it has that attribute.
            String[] jdbcNodes = nodes.resolveNodes("connector.jdbc".concat(":true"));
            // With no eligible node, the listener fails at once and nothing is sent.
            if (0 == jdbcNodes.length) {
                listener.onFailure(new ElasticsearchException(
                        "There are no connector nodes with JDBC enabled that can process the request at this time."));
                return;
            }

            // Uniform pick over the eligible ids. For example, three nodes give ordinal 0, 1 or 2
            // with equal chance.
            int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
            DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);

            // Sent under the same action name, so the receiving node runs this action.
            // readResponse decodes the reply, and transport errors go to listener.onFailure.
            this.transportService.sendRequest(targetNode, this.actionName, request,
                    new ActionListenerResponseHandler<Response>(listener, this::readResponse) {

                        public void handleException(final TransportException exp) {
                            listener.onFailure(exp);
                        }
                    });
        }

    }

}
