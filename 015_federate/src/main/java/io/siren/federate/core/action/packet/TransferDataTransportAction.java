/*
 * Sends a data-packet transfer request to its target nodes and collects one timestamped response
 * per node. The parent request is turned into a per-node request that shares the same packets.
 * Each receiving node rebuilds the packets from the stream, using buffers from the job's memory
 * manager. It then hands the packets to the MessagingService and acknowledges with its node and
 * the current time. Failed nodes are reported next to the successful responses in the final
 * DataNodesResponse.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.NodesTransferAction;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.messaging.MessagingService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransferDataTransportAction extends NodesTransferAction<TransferDataRequest, DataNodesResponse, TransferDataRequest.DataPacketTransferNodeRequest, DataNodesResponse.DataNodeResponse> {
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public TransferDataTransportAction(ThreadPool threadPool,
                                       ClusterService clusterService,
                                       TransportService transportService,
                                       MessagingService dataTransferService,
                                       BufferAllocatorService bufferAllocatorService,
                                       ActionFilters actionFilters) {
        // Both stream readers capture bufferAllocatorService, so incoming packets are allocated in
        // the receiving node's job memory.
        super(
            DataTransferAction.ACTION_NAME,
            threadPool,
            clusterService,
            transportService,
            dataTransferService,
            actionFilters,
            in -> new TransferDataRequest(bufferAllocatorService, in),
            in -> new TransferDataRequest.DataPacketTransferNodeRequest(bufferAllocatorService, in),
            DataNodesResponse.DataNodeResponse.class);
        this.bufferAllocatorService = bufferAllocatorService;
    }

    @Override
    protected DataNodesResponse newResponse(TransferDataRequest request, List<DataNodesResponse.DataNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {
        // Successful and failed nodes are combined under the local cluster name.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected TransferDataRequest.DataPacketTransferNodeRequest newNodeRequest(TransferDataRequest request) {
        return new TransferDataRequest.DataPacketTransferNodeRequest(
                request.getTransferId(),
                request.getJobId(),
                request.getDataId(),
                request.getSourceId(),
                request.getDataPacket());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(TransferDataRequest.DataPacketTransferNodeRequest request) {
        logger.trace("[{}][{}] Adding data packet {}", request.getJobId(), request.getTransferId(), request.getDataId());
        dataTransferService.addPackets(request);
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
