package io.siren.federate.core.action.data.transfer;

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

import io.siren.federate.core.action.data.AbstractDataTransferAction;
import io.siren.federate.core.action.data.DataTransferResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataTransferService;

public class TransferDataAction extends AbstractDataTransferAction<TransferDataRequest, DataTransferResponse, TransferDataRequest.DataPacketTransferNodeRequest, DataTransferResponse.DataTransferNodeResponse> {

    @Inject
    public TransferDataAction(ThreadPool threadPool, ClusterService clusterService,
                              TransportService transportService,
                              DataTransferService dataTransferService,
                              BufferAllocatorService bufferAllocatorService,
                              ActionFilters actionFilters) {
        // Both readers build their packets from the same BufferAllocatorService, so received
        // buffers are tied to the job's manager.
        super("cluster:internal/federate/data/transfer", threadPool, clusterService, transportService, dataTransferService, actionFilters,
                (in) -> {
                    // The request constructor throws the checked IOException, which the reader
                    // lambda cannot declare. rethrow passes it on unchanged rather than wrapping
                    // it.
                    try {
                        return new TransferDataRequest(bufferAllocatorService, in);
                    } catch (Throwable t) {
                        // rethrow never returns; the throw only satisfies the compiler's check
                        // that the lambda returns a value.
                        throw rethrow(t);
                    }
                },
                (in) -> {
                    try {
                        return new TransferDataRequest.DataPacketTransferNodeRequest(bufferAllocatorService, in);
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                },
                DataTransferResponse.DataTransferNodeResponse.class);
    }



    @Override
    protected DataTransferResponse newResponse(TransferDataRequest request,
                                                          List<DataTransferResponse.DataTransferNodeResponse> nodeResponses,
                                                          List<FailedNodeException> failures) {
        return new DataTransferResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected DataTransferResponse.DataTransferNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new DataTransferResponse.DataTransferNodeResponse(in);
    }

    @Override
    protected TransferDataRequest.DataPacketTransferNodeRequest newNodeRequest(TransferDataRequest request) {
        // Passes the parent's packets object directly, so every node request refers to the same
        // reference-counted data.
        return new TransferDataRequest.DataPacketTransferNodeRequest(request.getTransferId(), request.getJobId(), request.getDataId(), request.getSourceId(), request.getPackets());
    }

    @Override
    protected DataTransferResponse.DataTransferNodeResponse nodeOperation(TransferDataRequest.DataPacketTransferNodeRequest request) {
        logger.trace("[{}][{}] Adding data packet {}", request.getJobId(), request.getTransferId(), request.getDataId());
        dataTransferService.addDataPacket(request);
        // The response carries the local node and the time at which the packet was handed to the
        // service.
        return new DataTransferResponse.DataTransferNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

    // Rethrows any throwable unchecked so it can escape the stream reader lambdas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
