/*
 * Fans a request out to every node whose connector.jdbc attribute parses as true and merges what
 * comes back. After the cluster block check, with no such node the request runs locally through
 * the abstract doExecute on executor(threadPool). Otherwise each node gets the same request under
 * childActionName, and each answer, whether a response or a failure, is stored in that node's slot
 * of a shared array while a shared counter tracks how many answers are still due. The call that
 * brings the counter to zero builds the two maps in node order and hands them to newResponse.
 */
package io.siren.federate.connector.transport;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionRunnable;
import org.elasticsearch.action.FailedNodeException;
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
 * Sends the request, under the child action name, to every node with JDBC enabled (node attribute
 * connector.jdbc), and merges the answers with {@link #newResponse}: the responses and the
 * failures, each keyed by node id. Without such a node, the request runs on this node.
 */
public abstract class NodesTransportAction<Request extends ActionRequest, Response extends ActionResponse>
        extends HandledTransportAction<Request, Response> {

    protected final Settings settings;
    /**
     * Differs from the action name this action registers under; every target node must have a
     * handler for it, and readNodeResponse must read what that handler returns.
     */
    protected final String childActionName;
    protected final TransportService transportService;
    protected final ClusterService clusterService;
    protected final ThreadPool threadPool;

    protected NodesTransportAction(Settings settings, String actionName, String childActionName,
                                   TransportService transportService, ClusterService clusterService,
                                   ActionFilters actionFilters, Writeable.Reader<Request> requestReader,
                                   ThreadPool threadPool) {
        // Receiving the request needs no thread hop, because the local fallback is handed to
        // executor(threadPool) and the fan-out only sends requests.
        super(actionName, transportService, actionFilters, requestReader, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.settings = settings;
        this.childActionName = childActionName;
        this.transportService = transportService;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
    }

    protected abstract ExecutorService executor(ThreadPool threadPool);

    protected abstract ActionResponse readNodeResponse(StreamInput in) throws IOException;

    protected abstract Response readResponse(StreamInput in) throws IOException;

    protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

    /**
     * Merges the node answers: node id to response, and node id to FailedNodeException.
     */
    protected abstract void newResponse(Map<String, ActionResponse> responses, Map<String, FailedNodeException> failures,
                                        ActionListener<Response> listener);

    /**
     * Runs the request on this node, when no node has JDBC enabled.
     */
    protected abstract void doExecute(Request request, ActionListener<Response> listener) throws Exception;

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        final ClusterState state = clusterService.state();
        // A block fails the listener before any node is chosen, so nothing is sent and nothing
        // runs locally.
        final ClusterBlockException blockException = checkBlock(request, state);
        if (blockException != null) {
            listener.onFailure(blockException);
            return;
        }
        // parseBoolean gives false for a missing attribute or for any value other than "true" in
        // any case, so such nodes are skipped; the local node is included when it has the
        // attribute and is then reached over the transport like any other node.
        final List<DiscoveryNode> nodes = state.nodes().stream()
                .filter(node -> Boolean.parseBoolean(node.getAttributes().get(ConnectorSettings.jdbcNodeAttributePrefix)))
                .collect(Collectors.toList());
        if (nodes.isEmpty()) {
            // ActionRunnable passes any exception thrown by doExecute to listener.onFailure.
            executor(threadPool).execute(new ActionRunnable<>(listener) {
                @Override
                protected void doRun() throws Exception {
                    doExecute(request, listener);
                }
            });
            return;
        }
        if (task != null) {
            // Set once, before the loop, on the single request object that is sent to every node,
            // so the tasks those nodes start record this task as their parent.
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }
        // One slot per node, in node order; each holds a response or a FailedNodeException.
        final AtomicReferenceArray<Object> answers = new AtomicReferenceArray<>(nodes.size());
        // Starts at the number of nodes and falls by one per answer, whether it is a response or a
        // failure.
        final AtomicInteger pending = new AtomicInteger(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            // Each callback captures its own index, so answers arriving in any order land in their
            // own node's slot.
            final int slot = i;
            final DiscoveryNode node = nodes.get(i);
            // The handler runs on the thread that delivers the answer, so answer calls for
            // different nodes can run at the same time; a transport failure becomes a
            // FailedNodeException carrying the node id.
            transportService.sendRequest(node, childActionName, request, new ActionListenerResponseHandler<>(
                    ActionListener.<ActionResponse>wrap(
                            response -> answer(slot, response, answers, pending, nodes, listener),
                            e -> answer(slot, new FailedNodeException(node.getId(), "Failed node [" + node.getId() + "]", e),
                                    answers, pending, nodes, listener)),
                    this::readNodeResponse, EsExecutors.DIRECT_EXECUTOR_SERVICE));
        }
    }

    private void answer(int slot, Object value, AtomicReferenceArray<Object> answers, AtomicInteger pending,
                        List<DiscoveryNode> nodes, ActionListener<Response> listener) {
        // The slot is written before the decrement, so the thread that takes the counter to zero
        // sees every slot filled.
        answers.set(slot, value);
        // With three nodes the counter goes 3, 2, 1, 0, and only the third answer runs finish;
        // finish runs once as long as each node's handler is called once.
        if (pending.decrementAndGet() == 0) {
            finish(nodes, answers, listener);
        }
    }

    private void finish(List<DiscoveryNode> nodes, AtomicReferenceArray<Object> answers, ActionListener<Response> listener) {
        // LinkedHashMap keeps the order of the nodes in the cluster state, so both maps list node
        // ids in that order.
        final Map<String, ActionResponse> responses = new LinkedHashMap<>();
        final Map<String, FailedNodeException> failures = new LinkedHashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            final Object answer = answers.get(i);
            // Any slot that does not hold a FailedNodeException is taken as that node's response.
            if (answer instanceof FailedNodeException failure) {
                failures.put(nodes.get(i).getId(), failure);
            } else {
                responses.put(nodes.get(i).getId(), (ActionResponse) answer);
            }
        }
        // ActionListener.run sends any exception thrown by newResponse to the listener's
        // onFailure.
        ActionListener.run(listener, l -> newResponse(responses, failures, l));
    }
}
