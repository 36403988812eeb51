/*
 * Answers a node statistics request by sending it to the selected nodes, building a snapshot on
 * each, and gathering the per-node results with any node failures into one cluster-level response.
 * The framework calls newNodeRequest to wrap the caller's request for each node. It runs
 * nodeOperation on the receiving node's management thread pool and decodes replies with
 * newNodeResponse. Which sections a snapshot contains depends only on the flags of the wrapped
 * request.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.planner.PlannerService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportNodesStatsAction extends TransportNodesAction<NodesStatsRequest, NodesStatsResponse, TransportNodesStatsAction.NodeStatsRequest, NodeStatsResponse> {

    private final PlannerService plannerService;
    private final BufferAllocatorService bufferAllocatorService;
    private final IndicesCacheService indicesCacheService;

    @Inject
    public TransportNodesStatsAction(final Settings settings,
                            final ThreadPool threadPool,
                            final ClusterService clusterService,
                            final TransportService transportService,
                            final PlannerService plannerService,
                            final IndicesCacheService indicesCacheService,
                            final BufferAllocatorService bufferAllocatorService,
                            final ActionFilters actionFilters) {
        // Node-level work runs on the management pool; the two reader references decode the outer
        // request and the per-node wrapper from the stream.
        super(NodeStatsAction.NAME, threadPool, clusterService, transportService, actionFilters,
                NodesStatsRequest::new, NodeStatsRequest::new, ThreadPool.Names.MANAGEMENT,
                NodeStatsResponse.class);
        this.indicesCacheService = indicesCacheService;
        this.plannerService = plannerService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    @Override
    protected NodesStatsResponse newResponse(NodesStatsRequest request, List<NodeStatsResponse> responses, List<FailedNodeException> failures) {
        // Failed nodes are passed along with the successful responses, labelled with the local
        // cluster name.
        return new NodesStatsResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected NodeStatsRequest newNodeRequest(NodesStatsRequest request) {
        return new NodeStatsRequest(request);
    }

    @Override
    protected NodeStatsResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new NodeStatsResponse(in);
    }

    @Override
    protected NodeStatsResponse nodeOperation(NodeStatsRequest nodeStatsRequest) {
        return buildNodeResponse(nodeStatsRequest);
    }

    /**
     * Describes the local node and stamps it with the current wall-clock time in milliseconds. A
     * section whose flag is off stays null, which NodeStatsResponse sends as absent and leaves out
     * of its JSON; a request with only memory set yields buffer allocator statistics alone.
     */
    private NodeStatsResponse buildNodeResponse(NodeStatsRequest nodeStatsRequest) {
        final NodesStatsRequest request = nodeStatsRequest.request;
        return new NodeStatsResponse(clusterService.state().getNodes().getLocalNode(),
                System.currentTimeMillis(),
                request.isPlanner() ? plannerService.getPlannerMonitor() : null,
                request.isMemory() ? bufferAllocatorService.getStats() : null,
                request.isCache() ? indicesCacheService.getQueryCache().getStats() : null
        );
    }

    /**
     * Per-node message that carries the whole outer request, so every node sees the same three
     * flags. It writes its own header before delegating to the outer request, and the stream
     * constructor reads them back in that order.
     */
    public static class NodeStatsRequest extends TransportRequest {

        final NodesStatsRequest request;

        NodeStatsRequest(NodesStatsRequest request) {
            this.request = request;
        }

        public NodeStatsRequest(StreamInput in) throws IOException {
            super(in);
            request = new NodesStatsRequest(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            request.writeTo(out);
        }
    }
}
