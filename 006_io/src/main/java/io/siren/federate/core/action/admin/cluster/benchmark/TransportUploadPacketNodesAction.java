/*
 * Nodes action that sends one byte packet to each chosen node and gets back a reply that only
 * names the node. The node side decodes the packet from the wire but does nothing with it, so a
 * round trip involves only transport and decoding. The registered name comes from
 * UploadPacketActionType. Per-node requests are decoded by UploadPacketRequest's stream
 * constructor and handled on the generic pool.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportUploadPacketNodesAction extends TransportNodesAction<UploadPacketNodesRequest, UploadPacketNodesResponse, UploadPacketRequest, UploadPacketNodeResponse> {

    @Inject
    public TransportUploadPacketNodesAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            ActionFilters actionFilters
    ) {
        super(
                UploadPacketActionType.NAME,
                clusterService,
                transportService,
                actionFilters,
                UploadPacketRequest::new,
                threadPool.executor(ThreadPool.Names.GENERIC)
        );
    }

    @Override
    protected UploadPacketNodesResponse newResponse(
            UploadPacketNodesRequest request,
            List<UploadPacketNodeResponse> uploadPacketNodeResponses,
            List<FailedNodeException> failures
    ) {
        return new UploadPacketNodesResponse(
                clusterService.getClusterName(),
                uploadPacketNodeResponses,
                failures
        );
    }

    @Override
    protected UploadPacketRequest newNodeRequest(UploadPacketNodesRequest request) {
        // Every per-node request gets the same packet array from the nodes request, so the full
        // payload goes to each node.
        return new UploadPacketRequest(request.getPacket());
    }

    @Override
    protected UploadPacketNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new UploadPacketNodeResponse(in);
    }

    @Override
    protected UploadPacketNodeResponse nodeOperation(UploadPacketRequest request, Task esTask) {
        // Ignores the request body and replies with the local node taken from the cluster state.
        return new UploadPacketNodeResponse(clusterService.state().getNodes().getLocalNode());
    }

}
