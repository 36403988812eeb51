/*
 * Cluster monitor action that gathers federate statistics from nodes. Each node runs nodeOperation
 * on the MANAGEMENT thread pool. There it builds a NodeStatsNodeResponse holding its local node,
 * its clock time, and only the planner, buffer allocator and indices cache sections the request
 * flags ask for. The coordinating node then wraps the per-node responses and failures with the
 * cluster name. The node request wraps the whole top-level NodeStatsRequest, so the flags travel
 * unchanged to every node.
 */
package io.siren.federate.core.action.nodestats;

import io.siren.federate.core.bytes.BufferAllocatorService;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.planner.PlannerService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeRequest;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportNodeStatsAction extends TransportNodesAction<NodeStatsRequest, NodeStatsResponse, TransportNodeStatsAction.NodeStatsNodeRequest, NodeStatsNodeResponse> {

    /**
     * Injected node-local services queried by nodeOperation; each is read only when its flag is
     * set.
     */
    private final PlannerService planner;

    private final BufferAllocatorService bufferAllocator;

    private final IndicesCacheService indicesCache;

    @Inject
    public TransportNodeStatsAction(Settings settings,
                                    ThreadPool threadPool,
                                    ClusterService clusterService,
                                    TransportService transportService,
                                    PlannerService plannerService,
                                    IndicesCacheService indicesCacheService,
                                    BufferAllocatorService bufferAllocatorService,
                                    ActionFilters actionFilters,
                                    IndexNameExpressionResolver indexNameExpressionResolver) {
        // The method references make empty request instances that the transport layer fills from
        // the stream; the stats work runs on the MANAGEMENT pool.
        super(settings,
              "cluster:monitor/federate/nodes/stats",
              threadPool,
              clusterService,
              transportService,
              actionFilters,
              indexNameExpressionResolver,
              NodeStatsRequest::new,
              NodeStatsNodeRequest::new,
              ThreadPool.Names.MANAGEMENT,
              NodeStatsNodeResponse.class);

        this.indicesCache = indicesCacheService;
        this.planner = plannerService;
        this.bufferAllocator = bufferAllocatorService;
    }

    /**
     * Called on the coordinating node once every target node has either answered or failed; the
     * failed nodes are reported, not dropped.
     */
    @Override
    protected NodeStatsResponse newResponse(NodeStatsRequest request,
                                            final List<NodeStatsNodeResponse> responses,
                                            final List<FailedNodeException> failures) {
        return new NodeStatsResponse(this.clusterService.getClusterName(),
                                     responses,
                                     failures);
    }

    /**
     * Each target node gets its own wrapper, but all wrappers share the same top-level request and
     * so the same flags.
     */
    @Override
    protected NodeStatsNodeRequest newNodeRequest(final String nodeId,
                                                  final NodeStatsRequest request) {
        return new NodeStatsNodeRequest(nodeId, request);
    }

    @Override
    protected NodeStatsNodeResponse newNodeResponse() {
        return new NodeStatsNodeResponse();
    }

    @Override
    protected NodeStatsNodeResponse nodeOperation(final NodeStatsNodeRequest nodeStatsRequest) {
        NodeStatsRequest request = nodeStatsRequest.request;
        return new NodeStatsNodeResponse(this.clusterService.state().getNodes().getLocalNode(),
                                         System.currentTimeMillis(),
                                         request.isPlanner() ? this.planner.stats() : null,
                                         request.isBufferAllocator() ? this.bufferAllocator.stats() : null,
                                         request.isIndicesCache() ? this.indicesCache.getCache().stats() : null);
    }

    public static class NodeStatsNodeRequest extends BaseNodeRequest {

        /**
         * Package-private so nodeOperation can read the flags directly.
         */
        NodeStatsRequest request;

        /**
         * Used for deserialization; request stays null until readFrom runs.
         */
        public NodeStatsNodeRequest() {
        }

        NodeStatsNodeRequest(String nodeId,
                             NodeStatsRequest request) {
            super(nodeId);
            this.request = request;
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            // A fresh NodeStatsRequest is built and filled here, matching writeTo, which writes
            // the base fields and then the full request.
            this.request = new NodeStatsRequest();
            this.request.readFrom(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            this.request.writeTo(out);
        }
    }
}
