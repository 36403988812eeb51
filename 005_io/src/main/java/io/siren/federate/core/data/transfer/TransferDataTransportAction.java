/*
 * Delivers a data packet to the target nodes of a job. On the coordinating side, each node request
 * gets its own copy of the packet, transferred into the job's allocator. On each node the request
 * is handed to the DataTransferService's addDataPacket, and the node answers with its identity and
 * a timestamp. The readers given to the parent build requests straight from the stream into
 * job-owned buffers. They need the BufferAllocatorService, which is kept as a field so
 * newNodeRequest can find the job's allocator.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.data.action.DataNodesAction;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.transfer.DataTransferService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action that hands the transferred data packets to the data transfer service of the target nodes.
 */
public class TransferDataTransportAction extends DataNodesAction<TransferDataRequest, DataNodesResponse, TransferDataRequest.TransferDataNodeRequest, DataNodesResponse.DataNodeResponse> {
    /**
     * Used by newNodeRequest to find the job's allocator for the per-node copies.
     */
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public TransferDataTransportAction(ThreadPool threadPool,
                                       ClusterService clusterService,
                                       TransportService transportService,
                                       DataTransferService dataTransferService,
                                       BufferAllocatorService bufferAllocatorService,
                                       ActionFilters actionFilters) {
        super(TransferDataAction.NAME,
            threadPool,
            clusterService,
            transportService,
            dataTransferService,
            actionFilters,
            in -> {
                // Any throwable from deserialization, checked or not, is passed on unchanged by
                // rethrow instead of being wrapped.
                try {
                    return new TransferDataRequest(bufferAllocatorService, in);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            },
            in -> {
                try {
                    return new TransferDataRequest.TransferDataNodeRequest(bufferAllocatorService, in);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            },
            DataNodesResponse.DataNodeResponse.class);
        this.bufferAllocatorService = bufferAllocatorService;
    }

    @Override
    protected DataNodesResponse newResponse(TransferDataRequest request, List<DataNodesResponse.DataNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected TransferDataRequest.TransferDataNodeRequest newNodeRequest(TransferDataRequest request) {
        // A missing root buffer manager fails the node request with the job id in the message.
        final RootBufferManager rootBufferManager = (RootBufferManager) bufferAllocatorService.getRootManager()
            .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null.", request.getJobId()));
        final JobBufferManager jobBufferManager = rootBufferManager.getJobManager(request.getJobId());
        // sliceTransfer gives each node request its own packet under the job's allocator, so each
        // node request can free its copy independently of the coordinating request.
        return new TransferDataRequest.TransferDataNodeRequest(request.getTransferId(),
            request.getJobId(),
            request.getDataId(),
            request.getSourceId(),
            request.getDataPacket().sliceTransfer(jobBufferManager.getAllocator())
        );
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(TransferDataRequest.TransferDataNodeRequest request) {
        logger.trace("[{}][{}] Adding data packet {}", request.getJobId(), request.getTransferId(), request.getDataId());
        // The transfer service takes the node request with its packet; what happens to the packet
        // memory from here on is up to that service.
        dataTransferService.addDataPacket(request);

        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
