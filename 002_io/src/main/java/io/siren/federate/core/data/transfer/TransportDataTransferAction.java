/*
 * Handles DataTransferRequests by node: newNodeRequest builds a NodeRequest that holds its own
 * copy of the packets in the job's buffer manager. On each receiving node, nodeOperation passes
 * that request to DataTransferService and answers with the local node and a timestamp.
 * createResponse gathers the node responses and node failures into one DataResponse under the
 * cluster name. The allocator service is given to both request suppliers so that incoming requests
 * can allocate packet content while they deserialize.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.transfer.DataTransferService;
import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.job.TransportJobAction;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.memory.JobBufferManager;
import io.siren.federate.core.memory.RootBufferManager;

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

public class TransportDataTransferAction
    extends TransportJobAction<
        DataTransferRequest,
        DataResponse,
        DataTransferRequest.NodeRequest,
        DataResponse.NodeResponse>
{
    private final BufferAllocatorService bufferAllocatorService;

    @Inject
    public TransportDataTransferAction(
        ThreadPool threadPool,
        ClusterService clusterService,
        TransportService transportService,
        DataTransferService dataTransferService,
        BufferAllocatorService bufferAllocatorService,
        ActionFilters actionFilters)
    {
        // The suppliers carry the allocator so that requests read from the wire can allocate
        // memory for their packets.
        super(
            DataTransferAction.ACTION_NAME,
            threadPool,
            clusterService,
            transportService,
            dataTransferService,
            actionFilters,
            () -> new DataTransferRequest(bufferAllocatorService),
            () -> new DataTransferRequest.NodeRequest(bufferAllocatorService),
            DataResponse.NodeResponse.class);
        this.bufferAllocatorService = bufferAllocatorService;
    }

    @Override
    protected DataResponse createResponse(
        DataTransferRequest request,
        List<DataResponse.NodeResponse> nodeResponses,
        List<FailedNodeException> failedNodeExceptions)
    {
        return new DataResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected DataTransferRequest.NodeRequest newNodeRequest(DataTransferRequest request) {
        // Fails with the job id in the message when no root buffer manager exists.
        RootBufferManager rootBufferManager = bufferAllocatorService
            .getManagerOptional()
            .orElseThrow(() -> new ElasticsearchException("[{}] RootBufferManager cannot be null.", request.getJobId()));
        JobBufferManager jobBufferManager = rootBufferManager.getJobManager(request.getJobId());
        // A separate copy in the job's manager lets each NodeRequest release its buffers
        // independently of the original request's packets.
        MultiPacket newPackets = request.getPacket().copy(jobBufferManager);
        return new DataTransferRequest.NodeRequest(
            request.getJobId(),
            request.getDataId(),
            request.getSourceId(),
            newPackets);
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(DataTransferRequest.NodeRequest request) {
        logger.debug("[{}][{}] Adding data packet",
            clusterService.localNode(), request.getJobId(), request.getDataId());
        // Passes the whole request, packets included, to the transfer service for this job and
        // data id.
        dataTransferService.addPacket(request);
        // The timestamp is the local wall-clock time in milliseconds when this node handled the
        // packet.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
