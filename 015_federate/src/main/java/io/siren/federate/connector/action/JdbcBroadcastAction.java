/*
 * Sends one request to every node whose connector.jdbc attribute is true and hands all replies to
 * the subclass's mergeResponses once the last node has answered or failed. doExecute resolves the
 * nodes from the current cluster state, broadcastToJdbcNodes creates the shared tracking state and
 * one MergingListener per node, and sendToNode ships the request under childActionName. The
 * listeners share a pending-node set, two result maps and a merged flag; the listener whose update
 * empties the set triggers the merge. Subclasses supply readChildResponse to decode each node's
 * reply.
 */
package io.siren.federate.connector.action;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

public abstract class JdbcBroadcastAction<Request extends ActionRequest, ChildResponse extends ActionResponse, Response extends ActionResponse>
        extends JdbcRandomNodeAction<Request, Response> {
    private final String childActionName;

    public JdbcBroadcastAction(Settings settings,
                               String actionName,
                               String childActionName,
                               TransportService transportService,
                               ClusterService clusterService,
                               ActionFilters actionFilters,
                               Writeable.Reader<Request> requestReader,
                               ThreadPool threadPool) {
        // The parent constructor reads the JDBC routing setting and the executor name, though
        // doExecute here does not consult the routing flag.
        super(settings, actionName, transportService, clusterService, actionFilters,
                requestReader, threadPool);
        this.childActionName = childActionName;
    }

    /**
     * Called once the pending set empties, and at most once per request because of the shared
     * flag; both maps are keyed by node id, and the implementation receives the caller's listener
     * to complete.
     */
    protected abstract void mergeResponses(@Nonnull Map<String,ChildResponse> responses,
                                           @Nonnull Map<String,Exception> failures,
                                           @Nonnull ActionListener<Response> listener);

    /**
     * Replaces the parent's doExecute, so no parent task is registered and no block check or local
     * execution happens; the request fans out to every resolved node.
     */
    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        ClusterState state = clusterService.state();
        final DiscoveryNodes nodes = state.nodes();
        String[] jdbcNodes = resolveJdbcNodes(nodes);

        // With no matching node there is nothing to wait on, so this fails at once instead of
        // creating tracking state that could never empty.
        if(jdbcNodes.length == 0) {
            listener.onFailure(new ElasticsearchException("There are no connector nodes with JDBC enabled that can process" +
                    " the request at this time."));
            return;
        }

        broadcastToJdbcNodes(nodes, jdbcNodes, request, listener);
    }

    protected abstract ChildResponse readChildResponse(StreamInput in) throws IOException;

    private void sendToNode(DiscoveryNode targetNode, Request request, MergingListener mergeListener) {
        // Replies are decoded with readChildResponse on a transport worker thread and passed to
        // the MergingListener; a transport error goes to the same listener's onFailure, so the
        // node still counts as done.
        transportService.sendRequest(targetNode, childActionName, request, new ActionListenerResponseHandler<ChildResponse>(mergeListener,
                this::readChildResponse, TransportResponseHandler.TRANSPORT_WORKER) {

            @Override
            public void handleException(TransportException exp) {
                mergeListener.onFailure(exp);
            }

        });
    }

    private void broadcastToJdbcNodes(DiscoveryNodes nodes, String[] jdbcNodes, Request request,
                                      ActionListener<Response> parentListener) {
        // initialize the tracking state
        final Set<String> expectedNodes = ConcurrentHashMap.newKeySet();
        // All nodes are added before any request goes out, so an early reply cannot empty the set
        // while later nodes are still unsent.
        Collections.addAll(expectedNodes, jdbcNodes);
        // Concurrent collections, because listeners for different nodes run on different transport
        // threads.
        final Map<String,ChildResponse> responses = new ConcurrentHashMap<>();
        final Map<String,Exception> failures = new ConcurrentHashMap<>();
        // Guards mergeResponses: two final updates racing can both see an empty set, and only the
        // one that flips this flag performs the merge.
        final AtomicBoolean isMerged = new AtomicBoolean(false);

        // send node requests
        for (String jdbcNode : jdbcNodes) {
            final MergingListener mergeListener =
                    new MergingListener(jdbcNode, expectedNodes, responses, failures, parentListener, isMerged);
            sendToNode(nodes.get(jdbcNode), request, mergeListener);
        }
    }

    /**
     * One per target node; all of them share the pending set, maps and flag created in
     * broadcastToJdbcNodes.
     */
    private class MergingListener implements ActionListener<ChildResponse> {
        private final String nodeId;
        private final Set<String> pendingNodes;
        final Map<String,ChildResponse> responses;
        final Map<String,Exception> failures;
        private final ActionListener<Response> parentListener;
        private final AtomicBoolean merged;

        MergingListener(@Nonnull final String jdbcNode, @Nonnull final Set<String> expectedNodes,
                        @Nonnull final Map<String, ChildResponse> responses, @Nonnull final Map<String, Exception> failures,
                        @Nonnull final ActionListener<Response> finalListener, @Nonnull final AtomicBoolean isMerged) {
            nodeId = jdbcNode;
            this.pendingNodes = expectedNodes;
            this.responses = responses;
            this.failures = failures;
            this.parentListener = finalListener;
            this.merged = isMerged;
        }

        /**
         * Stores the reply before removing the node, so whichever listener empties the set sees
         * this node's entry in the maps; e.g. with nodes A and B, A replies and pending becomes
         * {B}, then B replies, pending is empty and the merge sees both.
         */
        public void onChildResponse(ChildResponse response) {
            responses.put(nodeId, response);
            pendingNodes.remove(nodeId);
            if (pendingNodes.isEmpty()) {
                if (merged.compareAndSet(false, true)) {
                    mergeResponses(responses, failures, parentListener);
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            logger.debug(() -> "Error on JDBC node request: " + e.getMessage(), e);
            // A failure counts as an answer; e.g. if A replies and B fails, the merge receives
            // responses {A} and failures {B}.
            failures.put(nodeId, e);
            pendingNodes.remove(nodeId);
            if (pendingNodes.isEmpty()) {
                if (merged.compareAndSet(false, true)) {
                    mergeResponses(responses, failures, parentListener);
                }
            }
        }

        @Override
        public void onResponse(final ChildResponse response) {
            onChildResponse(response);
        }
    }
}
