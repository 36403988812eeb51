/*
 * Sends one request to every node whose connector.jdbc attribute is true, under a separate child
 * action name, and hands all their answers to a subclass merge. doExecute resolves the nodes from
 * the current cluster state and fails at once when there are none. Otherwise fanOutToNodes builds
 * one MergeListener per node, and all of them share the same pending-node set, the response and
 * failure maps, and a merge flag. Each transport reply or error reaches its node's listener. The
 * listener that empties the pending set calls mergeResponses once with whatever answers and
 * failures were collected.
 */
package io.siren.federate.connector.fieldcaps;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.util.Supplier;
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
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Abstract action to fan out a request to all JDBC nodes,
 * merge their partial responses into a final (full) response,
 * and return to the caller.
 */
public abstract class BaseJdbcFanOutAction<Request extends ActionRequest, ChildResponse extends ActionResponse, Response extends ActionResponse>
        extends BaseJdbcNodesAction<Request, Response> {
    /**
     * Action name used for the per-node requests, distinct from the action name this class is
     * registered under.
     */
    private final String childActionName;

    public BaseJdbcFanOutAction(Settings settings, String actionName, String childActionName, TransportService transportService, ClusterService clusterService,
            ActionFilters actionFilters, Writeable.Reader<Request> requestReader, ThreadPool threadPool) {
        super(settings, actionName, transportService, clusterService, actionFilters, requestReader, threadPool);
        this.childActionName = childActionName;
    }

    /**
     * To be implemented to merge the partial responses into the final (full) response
     */
    protected abstract void mergeResponses(@Nonnull Map<String, ChildResponse> responses, @Nonnull Map<String, Exception> failures, @Nonnull ActionListener<Response> listener);

    /**
     * Replaces the base class routing: the routing setting is not consulted, and no block check or
     * local execution happens, so the request goes to every JDBC node unless there are none.
     */
    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        // Determine eligible JDBC nodes
        ClusterState clusterState = clusterService.state();
        DiscoveryNodes nodes = clusterState.nodes();

        String[] jdbcNodes = resolveJdbcNodes(nodes);
        // With no JDBC node no listener would exist and the merge would never fire, so the caller
        // is failed directly.
        if (jdbcNodes.length == 0) {
            listener.onFailure(new ElasticsearchException(
                "There are no connector nodes with JDBC enabled that can process the request at this time."));
            return;
        }

        // Fan out the action across all JDBC nodes
        fanOutToNodes(nodes, jdbcNodes, request, listener);
    }

    /**
     * Decodes one node's reply; sendToNode uses it as the reader of the transport handler.
     */
    protected abstract ChildResponse readChildResponse(StreamInput in) throws IOException;

    private void sendToNode(DiscoveryNode targetNode, Request request, MergeListener mergeListener) {
        // Replies are decoded and delivered on the transport worker thread, so mergeResponses may
        // run there when this node is the last to answer. Transport errors go to the same
        // listener's onFailure, so a failed node still counts as answered.
        transportService.sendRequest(targetNode, childActionName, request, new ActionListenerResponseHandler<ChildResponse>(mergeListener, this::readChildResponse, TransportResponseHandler.TRANSPORT_WORKER) {
            @Override
            public void handleException(TransportException exp) {
                mergeListener.onFailure(exp);
            }
        });
    }

    /**
     * Fan out to all target nodes asynchronously and register a final listener to merge the partial responses
     */
    private void fanOutToNodes(DiscoveryNodes nodes, String[] jdbcNodes, Request request, ActionListener<Response> parentListener) {
        // Track which nodes are still expected to respond, and the responses or failures
        Set<String> expectedNodes = ConcurrentHashMap.newKeySet();
        // Holds the IDs of nodes still pending; each listener removes its own ID when its node
        // answers or fails.
        Collections.addAll(expectedNodes, jdbcNodes);
        Map<String, ChildResponse> responses = new ConcurrentHashMap<>();
        Map<String, Exception> failures = new ConcurrentHashMap<>();
        // Guards mergeResponses: two listeners can both see an empty set after racing removals,
        // and only the one that flips this flag merges.
        AtomicBoolean isMerged = new AtomicBoolean(false);

        // Send the request to all JDBC nodes
        for (String jdbcNode : jdbcNodes) {
            // All listeners share the maps and the flag; only the node ID differs.
            MergeListener mergeListener = new MergeListener(jdbcNode, expectedNodes, responses, failures, parentListener, isMerged);
            // The IDs were resolved from the same cluster state snapshot, so nodes.get finds each
            // of them.
            sendToNode(nodes.get(jdbcNode), request, mergeListener);
        }
    }

    /**
     * Listener to handle partial responses and failures and create a final response when all nodes have responded
     */
    private class MergeListener implements ActionListener<ChildResponse> {
        private final String jdbcNode;
        private final Set<String> expectedNodes;
        /**
         * Keyed by node ID. For three nodes where two answer and one times out, the merge sees two
         * responses and one failure.
         */
        final Map<String, ChildResponse> responses;
        final Map<String, Exception> failures;
        private final ActionListener<Response> finalListener;
        private final AtomicBoolean isMerged;

        MergeListener(@Nonnull String jdbcNode, @Nonnull Set<String> expectedNodes, @Nonnull Map<String, ChildResponse> responses, @Nonnull Map<String, Exception> failures, @Nonnull ActionListener<Response> finalListener, @Nonnull AtomicBoolean isMerged) {
            this.jdbcNode = jdbcNode;
            this.expectedNodes = expectedNodes;
            this.responses = responses;
            this.failures = failures;
            this.finalListener = finalListener;
            this.isMerged = isMerged;
        }

        public void onChildResponse(ChildResponse response) {
            // Storing before removing means the listener that empties the pending set finds every
            // other node's result already in the concurrent maps.
            responses.put(jdbcNode, response);
            expectedNodes.remove(jdbcNode);
            // Example with nodes A and B: A answers and leaves {B}; B's answer empties the set,
            // wins the flag and calls the merge with both responses.
            if (expectedNodes.isEmpty() && isMerged.compareAndSet(false, true)) {
                mergeResponses(responses, failures, finalListener);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // The Supplier cast selects the lazy log4j overload, so the message string is only
            // built when debug logging is on.
            logger.debug((Supplier<?>) () -> "Error on JDBC node request: " + exception.getMessage(), exception);
            // Failures take the same completion path as responses, so the merge runs even when
            // every node fails, with an empty response map.
            failures.put(jdbcNode, exception);
            expectedNodes.remove(jdbcNode);
            if (expectedNodes.isEmpty() && isMerged.compareAndSet(false, true)) {
                mergeResponses(responses, failures, finalListener);
            }
        }

        @Override
        public void onResponse(ChildResponse response) {
            onChildResponse(response);
        }
    }
}
