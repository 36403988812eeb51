package io.siren.federate.core.action.packet;

import io.siren.federate.core.action.transfer.DataEntryResponse;
import io.siren.federate.core.action.transfer.NodesTransferAction;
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

/**
 * Sends one packet set to the target nodes; each node hands it to the messaging service and
 * answers with its node and a timestamp.
 */
public class TransferDataTransportAction extends NodesTransferAction<TransferDataRequest, DataEntryResponse, TransferDataRequest.DataPacketTransferNodeRequest, DataEntryResponse.TransferNodeResponse> {
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public TransferDataTransportAction(ThreadPool threadPool,
                                       ClusterService clusterService,
                                       TransportService transportService,
                                       MessagingService dataTransferService,
                                       BufferAllocatorService bufferAllocatorService,
                                       ActionFilters actionFilters) {
        // Both readers get the allocator service so received packets are allocated under their
        // job's manager.
        super(
            DataTransferAction.ACTION_NAME,
            threadPool,
            clusterService,
            transportService,
            dataTransferService,
            actionFilters,
            in -> new TransferDataRequest(bufferAllocatorService, in),
            in -> new TransferDataRequest.DataPacketTransferNodeRequest(bufferAllocatorService, in),
            DataEntryResponse.TransferNodeResponse.class);
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Per-node failures go into the response alongside the successful answers.
     */
    @Override
    protected DataEntryResponse newResponse(TransferDataRequest request, List<DataEntryResponse.TransferNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {
        return new DataEntryResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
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
    protected DataEntryResponse.TransferNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new DataEntryResponse.TransferNodeResponse(in);
    }

    @Override
    protected DataEntryResponse.TransferNodeResponse nodeOperation(TransferDataRequest.DataPacketTransferNodeRequest request) {
        logger.trace("[{}][{}] Adding data packet {}", request.getJobId(), request.getTransferId(), request.getDataId());
        dataTransferService.addPackets(request);
        return new DataEntryResponse.TransferNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
