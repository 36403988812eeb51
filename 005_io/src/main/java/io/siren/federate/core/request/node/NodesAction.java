/*
 * Sends one nodes-level request to a set of cluster nodes over the transport layer, stores one
 * result or failure per node in a slot array, and answers the caller's listener when every slot is
 * filled. doExecute hands each request to a new NodesExecution. It resolves node ids against the
 * cluster state if needed, builds one per-node request through newNodeRequest, sends it under the
 * action name with "[n]" appended, and counts completions. The same class registers the receiving
 * handler, which runs nodeOperationWithTask on the target node. Each per-node request is released
 * after its reply or failure, and the nodes request's execute method is called when the fan-out
 * ends.
 */
package io.siren.federate.core.request.node;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.logging.log4j.message.ParameterizedMessage;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.NoSuchNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskCancelledException;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * Base class to execute an action on multiple nodes
 */
public abstract class NodesAction<TNodesRequest extends NodesRequest<TNodesRequest>,
        TNodesResponse extends BaseNodesResponse,
        TNodeRequest extends NodeRequest,
        TNodeResponse extends BaseNodeResponse>
        extends HandledTransportAction<TNodesRequest, TNodesResponse> {

    protected final ThreadPool threadPool;
    protected final ClusterService clusterService;
    protected final TransportService transportService;
    /**
     * Used in combineResponses to cast every slot entry that is not a FailedNodeException.
     */
    protected final Class<TNodeResponse> nodeResponseClass;
    /**
     * Derived from the action name. For action "x" it is "x[n]", and the same string is used to
     * register the handler and to send, so both sides agree.
     */
    final String nodeActionName;

    protected NodesAction(final String actionName, final ThreadPool threadPool,
                          final ClusterService clusterService, final TransportService transportService,
                          final ActionFilters actionFilters,
                          final Writeable.Reader<TNodesRequest> request,
                          final Writeable.Reader<TNodeRequest> nodeRequest,
                          final String nodeExecutor, final Class<TNodeResponse> nodeResponseClass) {
        // The direct executor runs doExecute on the calling thread, so that thread only sends the
        // requests; node work runs on the nodeExecutor pool of each target.
        super(actionName, transportService, actionFilters, request, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.threadPool = threadPool;
        this.clusterService = Objects.requireNonNull(clusterService);
        this.transportService = Objects.requireNonNull(transportService);
        this.nodeResponseClass = Objects.requireNonNull(nodeResponseClass);

        this.nodeActionName = actionName + "[n]";

        // Incoming node requests are read with the nodeRequest reader and handled on the named
        // executor of the thread pool.
        transportService.registerRequestHandler(nodeActionName, threadPool.executor(nodeExecutor), nodeRequest,
                new NodeRequestHandler());
    }

    protected void executeNodes(final Task task, final TNodesRequest request,
                                final ActionListener<TNodesResponse> listener) {
        new NodesExecution(task, request, listener).start();
    }

    /**
     * Executor of requests
     */
    class NodesExecution {
        /**
         * Index i of nodeResponses belongs to concreteNodes[i] and ends up holding either a
         * TNodeResponse or a FailedNodeException.
         */
        private final TNodesRequest request;
        private final ActionListener<TNodesResponse> listener;
        private final AtomicReferenceArray<Object> nodeResponses;
        /**
         * Counts filled slots. The call that brings it to the array length is the only one that
         * runs finish.
         */
        private final AtomicInteger completedCount = new AtomicInteger();
        private final Task task;

        NodesExecution(final Task task, final TNodesRequest request,
                       final ActionListener<TNodesResponse> listener) {
            this.task = task;
            this.request = request;
            this.listener = listener;
            // Resolution is lazy and is stored on the request itself, so node ids given by the
            // caller are turned into concrete nodes only when none were set.
            if (request.concreteNodes() == null) {
                resolveConcreteNodes(request, clusterService.state());
                assert request.concreteNodes() != null;
            }
            // The slot array is sized once from the resolved node count. Its length is the target
            // that completedCount must reach.
            this.nodeResponses = new AtomicReferenceArray<>(request.concreteNodes().length);
        }

        void start() {
            final DiscoveryNode[] nodes = request.concreteNodes();
            // With no nodes, no callback would ever arrive, so finish runs at once and newResponse
            // receives two empty lists.
            if (nodes.length == 0) {
                finish();
                return;
            }
            Throwable throwable = null;
            for (int i = 0; i < nodes.length; i++) {
                final int idx = i;
                final DiscoveryNode node = nodes[i];
                // A null entry in the resolved array is recorded as a NoSuchNodeException failure
                // with a null node id, and nothing is sent to it.
                final String nodeId = node == null ? null : node.getId();
                try {
                    if (node == null) {
                        onNodeFailure(idx, nodeId, new NoSuchNodeException(nodeId));
                    } else {
                        // A fresh per-node request is built for each node. It is released either
                        // in a response callback or in the catch block below.
                        TNodeRequest nodeRequest = newNodeRequest(request);
                        try {
                            if (task != null) {
                                // Marks the remote work as a child of this task, using the local
                                // node id and this task's id.
                                nodeRequest.setParentTask(clusterService.localNode().getId(), task.getId());
                            }
                            // The request's timeout applies to each node send separately.
                            transportService.sendRequest(node, nodeActionName, nodeRequest,
                                    TransportRequestOptions.timeout(request.timeout()),
                                    new TransportResponseHandler<TNodeResponse>() {
                                        @Override
                                        public TNodeResponse read(StreamInput in) throws IOException {
                                            return readNodeResponse(in);
                                        }

                                        @Override
                                        public void handleResponse(TNodeResponse response) {
                                            // Release happens first, but the finally block makes
                                            // sure the slot is filled and counted even if release
                                            // throws.
                                            try {
                                                releaseNodeRequest();
                                            } finally {
                                                onNodeResponse(idx, response);
                                            }
                                        }

                                        @Override
                                        public void handleException(TransportException exp) {
                                            try {
                                                releaseNodeRequest();
                                            } finally {
                                                // node is non-null here, because only non-null nodes
                                                // reach sendRequest.
                                                onNodeFailure(idx, node.getId(), exp);
                                            }
                                        }

                                        @Override
                                        public Executor executor() {
                                            // Callbacks run on the thread that delivered the
                                            // reply, so they must not block.
                                            return TransportResponseHandler.TRANSPORT_WORKER;
                                        }

                                        // Errors from release are logged and swallowed, so they
                                        // never stop the slot from being recorded.
                                        private void releaseNodeRequest() {
                                            try {
                                                nodeRequest.release();
                                            } catch (Throwable t) {
                                                logger.warn("Cannot release node request", t);
                                            }
                                        }
                                    }
                            );
                        } catch (final Exception e) {
                            // The first send exception is kept and later ones are attached as
                            // suppressed. The loop still sends to the remaining nodes.
                            if (throwable == null) {
                                throwable = e;
                            } else {
                                throwable.addSuppressed(e);
                            }
                            // The per-node request is released here, since this path does not go
                            // through the response handler.
                            try {
                                nodeRequest.release();
                            } catch (Throwable t) {
                                logger.warn("Cannot release node request", t);
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Catches failures outside the send, such as newNodeRequest throwing, and
                    // records them as a failure for that slot.
                    onNodeFailure(idx, nodeId, e);
                }
            }
            if (throwable != null) {
                // A node whose send failed never fills its slot, so finish cannot run and the nodes
                // request is released here.
                try {
                    request.execute();
                } catch (final Throwable t) {
                    logger.trace("Failed to release nodes request", t);
                }
                // Rethrows unchecked throwables as they are and wraps checked ones in a
                // RuntimeException. The listener is not called on this path.
                Throwables.propagate(throwable);
            }
        }

        private void onNodeResponse(final int idx, final TNodeResponse nodeResponse) {
            // The slot is written before the counter is incremented, so the thread that sees the
            // final count also sees every slot.
            nodeResponses.set(idx, nodeResponse);
            // if all nodes have completed, let's get a final result
            if (completedCount.incrementAndGet() == nodeResponses.length()) {
                finish();
            }
        }

        private void onNodeFailure(final int idx, final String nodeId, final Throwable t) {
            logger.debug(new ParameterizedMessage("failed to execute [{}] on node [{}]",
                    actionName, nodeId), t);
            // Failures go into the same slot array as successes, and combineResponses separates
            // them by type.
            nodeResponses.set(idx, new FailedNodeException(nodeId, "Failed node [" + nodeId + "]", t));
            // if all nodes have completed, let's get a final result
            if (completedCount.incrementAndGet() == nodeResponses.length()) {
                finish();
            }
        }

        /**
         * Runs on the thread of the last completion, or inside start when there are no nodes.
         */
        private void finish() {
            // A cancelled task fails the listener without combining, once the request is released.
            if (isCancelled(task)) {
                try {
                    request.execute();
                } catch (final Throwable t) {
                    logger.trace("Failed to release nodes request", t);
                }
                listener.onFailure(new TaskCancelledException("task cancelled"));
                return;
            }
            final TNodesResponse finalResponse;
            try {
                // The finally block releases the nodes request whether combining succeeds or
                // throws, and it does so before the listener is called.
                finalResponse = combineResponses(request, nodeResponses);
            } catch (final Exception e) {
                logger.debug("failed to combine responses from nodes", e);
                listener.onFailure(e);
                return;
            } finally {
                try {
                    request.execute();
                } catch (final Throwable t) {
                    logger.trace("Failed to release nodes request", t);
                }
            }
            // onResponse is called outside the try, so an exception thrown by the listener is not
            // reported back to it through onFailure.
            listener.onResponse(finalResponse);
        }
    }

    /**
     * Handles the node level requests received on this node
     */
    class NodeRequestHandler implements TransportRequestHandler<TNodeRequest> {
        /**
         * Runs on the receiving node. A cancelled task throws before the node operation starts.
         */
        @Override
        public void messageReceived(final TNodeRequest request, final TransportChannel channel,
                                    final Task task) throws Exception {
            // check if request is cancelled
            if (isCancelled(task)) {
                throw new TaskCancelledException("task cancelled");
            }
            channel.sendResponse(nodeOperationWithTask(request, task));
        }
    }

    /**
     * Receives the slots split into successes and failures, each list in node order.
     */
    protected abstract TNodesResponse newResponse(TNodesRequest request,
                                                  List<TNodeResponse> responses, List<FailedNodeException> failures);

    protected abstract TNodeRequest newNodeRequest(TNodesRequest request);

    protected abstract TNodeResponse readNodeResponse(StreamInput in) throws IOException;

    /**
     * Execute the node request.
     */
    protected abstract TNodeResponse nodeOperation(TNodeRequest request);

    /**
     * Hook for subclasses that need the task. By default the task is ignored.
     */
    protected TNodeResponse nodeOperationWithTask(final TNodeRequest request, final Task task) {
        return nodeOperation(request);
    }

    /**
     * For example, slots [r0, failure, r2] give successes [r0, r2] and failures [failure]. A null
     * slot casts to null and is added to the successes.
     */
    protected TNodesResponse combineResponses(final TNodesRequest request,
                                              final AtomicReferenceArray responses) {
        final List<TNodeResponse> successfulResponses = new ArrayList<>();
        final List<FailedNodeException> failedResponses = new ArrayList<>();
        for (int i = 0; i < responses.length(); i++) {
            final Object response = responses.get(i);
            if (response instanceof FailedNodeException) {
                failedResponses.add((FailedNodeException) response);
            } else {
                successfulResponses.add(nodeResponseClass.cast(response));
            }
        }
        return newResponse(request, successfulResponses, failedResponses);
    }

    /**
     * Resolves node ids to concrete nodes of the incoming request
     **/
    protected void resolveConcreteNodes(final TNodesRequest request,
                                        final ClusterState clusterState) {
        // The assertion is checked only when assertions are enabled. The caller in NodesExecution
        // checks for null first.
        assert request.concreteNodes() == null : "request concreteNodes shouldn't be set";
        // Node ids are expanded through the cluster's node resolution, and each resolved id is
        // then looked up in the same cluster state.
        String[] nodesIds = clusterState.nodes().resolveNodes(request.nodesIds());
        request.setConcreteNodes(
                Arrays.stream(nodesIds).map(clusterState.nodes()::get).toArray(DiscoveryNode[]::new)
        );
    }

    /**
     * A null task or a task that is not cancellable counts as not cancelled.
     */
    private boolean isCancelled(final Task task) {
        return task instanceof CancellableTask &&
                ((CancellableTask) task).isCancelled();
    }

    /**
     * Entry point called by the transport action framework. All work is delegated to executeNodes,
     * which subclasses may override.
     */
    @Override
    protected void doExecute(final Task task, final TNodesRequest request,
                             final ActionListener<TNodesResponse> listener) {
        executeNodes(task, request, listener);
    }
}
