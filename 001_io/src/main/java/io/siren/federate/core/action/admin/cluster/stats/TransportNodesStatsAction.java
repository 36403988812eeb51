/*
 * Serves a cluster monitoring action that gathers Federate statistics from nodes and merges them
 * into one NodesStatsResponse. The caller's NodesStatsRequest is wrapped in a NodeStatsRequest for
 * each node. On each node, nodeOperation reads the planner, buffer allocator and indices cache
 * services and fills in only the sections the request flags ask for. newNodeResponse reads the
 * per-node replies back from the stream, and newResponse joins them with the failed-node list
 * under the cluster name.
 */
package io.siren.federate.core.action.admin.cluster.stats;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsResponse;
import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsRequest;
import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsResponse;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.planner.PlannerService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public class TransportNodesStatsAction extends FederateNodesAction<NodesStatsRequest, NodesStatsResponse,
        TransportNodesStatsAction.NodeStatsRequest, NodeStatsResponse> {

    /**
     * The three services that nodeOperation reads statistics from; they are set once by the
     * injected constructor.
     */
    private final PlannerService planner;
    private final BufferAllocatorService bufferAllocator;
    private final IndicesCacheService indicesCache;

    @Inject
    public TransportNodesStatsAction(ThreadPool threadPool, ClusterService clusterService,
                                     TransportService transportService, PlannerService plannerService,
                                     IndicesCacheService indicesCacheService,
                                     BufferAllocatorService bufferAllocatorService, ActionFilters actionFilters) {
        // Node work runs on the management thread pool, and the per-node request is rebuilt from
        // the wire through the NodeStatsRequest(StreamInput) constructor.
        super("cluster:monitor/federate/nodes/stats",
          clusterService, transportService, actionFilters,
              NodeStatsRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));

        indicesCache = indicesCacheService;
        planner = plannerService;
        bufferAllocator = bufferAllocatorService;
    }

    @Override
    protected NodesStatsResponse newResponse(NodesStatsRequest request,
                                             List<NodeStatsResponse> nodeStatsResponses,
            List<FailedNodeException> failures) {
        // Successful node replies and failures travel side by side, so a partial answer still
        // reaches the caller along with the list of nodes that failed.
        return new NodesStatsResponse(clusterService.getClusterName(), nodeStatsResponses, failures);
    }

    @Override
    protected NodeStatsRequest newNodeRequest(NodesStatsRequest request) {
        return new NodeStatsRequest(request);
    }

    @Override
    protected NodeStatsResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new NodeStatsResponse(in);
    }

    @Override
    protected NodeStatsResponse nodeOperation(NodeStatsRequest nodeStatsRequest, Task task) {
        NodesStatsRequest request = nodeStatsRequest.request;

        // Each section is included only when its flag is set and is left null otherwise, so a
        // request with only isMemory set yields null planner and cache stats. The timestamp is the
        // node's own wall-clock time at the moment of collection.
        return new NodeStatsResponse(clusterService.state().getNodes().getLocalNode(), System.currentTimeMillis(),
            request.isPlanner() ? planner.getStats() : null,
            request.isMemory() ? bufferAllocator.getStats() : null,
            request.isCache() ? indicesCache.getCache().getStats() : null);
    }

    /**
     * Per-node transport message that carries the whole caller request, so every node sees the
     * same section flags.
     */
    public static class NodeStatsRequest extends TransportRequest {

        final NodesStatsRequest request;

        NodeStatsRequest(NodesStatsRequest request) {
            this.request = request;
        }

        /**
         * Reads the transport header fields first and then the wrapped request, which is the same
         * order writeTo emits them; changing one side without the other breaks decoding.
         */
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
