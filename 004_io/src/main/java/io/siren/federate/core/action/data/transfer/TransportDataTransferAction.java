/*
 * Runs the data transfer broadcast. newNodeRequest builds each node request with a packet
 * transferred to the job's buffer manager on this node. The stream readers on a receiving node
 * allocate the incoming bytes from that same job's manager. Each node hands its request to the
 * data transfer service. Node replies and node failures are gathered into one broadcast response
 * that carries the cluster name.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.BroadcastResponse;
import io.siren.federate.core.action.data.BroadcastTransportAction;
import io.siren.federate.core.service.DataTransferService;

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

import io.siren.federate.core.io.buffer.BufferAllocatorService;
import io.siren.federate.core.io.buffer.JobBufferManager;
import io.siren.federate.core.io.buffer.RootBufferManager;

public class TransportDataTransferAction
    extends BroadcastTransportAction<DataTransferRequest,
                                     BroadcastResponse,
                                     DataTransferRequest.JobDataTransferRequest,
                                     BroadcastResponse.NodeResponse> {

  private final BufferAllocatorService bufferAllocatorService;

  @Inject
  public TransportDataTransferAction(ThreadPool threadPool, ClusterService clusterService,
                                     TransportService transportService, DataTransferService dataTransferService,
                                     BufferAllocatorService bufferAllocatorService, ActionFilters actionFilters) {

    // Both stream readers get the allocator service, because reading a packet allocates buffers.
    super(DataTransferAction.NAME, threadPool, clusterService, transportService, dataTransferService, actionFilters,
        (StreamInput in) -> new DataTransferRequest(bufferAllocatorService, in),
        (StreamInput in) -> new DataTransferRequest.JobDataTransferRequest(bufferAllocatorService, in),
        BroadcastResponse.NodeResponse.class);
    this.bufferAllocatorService = bufferAllocatorService;
  }

  @Override
  protected BroadcastResponse newResponse(DataTransferRequest request,
                                          List<BroadcastResponse.NodeResponse> nodeResponses,
                                          List<FailedNodeException> failedNodeExceptions) {

    // Failed nodes are passed into the response together with the successful replies.
    return new BroadcastResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
  }

  @Override
  protected DataTransferRequest.JobDataTransferRequest newNodeRequest(DataTransferRequest request) {
    // the root buffer manager must exist.
    RootBufferManager rootBufferManager = bufferAllocatorService.getRootBufferManager().orElseThrow(
        () -> new ElasticsearchException("[{}] RootBufferManager cannot be null.", request.getJobId()));
    JobBufferManager jobBufferManager = rootBufferManager.getJobBufferManager(request.getJobId());
    // transferWith gives the node request a packet of its own in the job's buffer manager,
    // separate from the one in the coordinating request.
    return new DataTransferRequest.JobDataTransferRequest(request.getJobId(), request.getDataId(),
        request.getSourceId(), request.getDataPacket().transferWith(jobBufferManager));
  }

  @Override
  protected BroadcastResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {

    return new BroadcastResponse.NodeResponse(in);
  }

  @Override
  protected BroadcastResponse.NodeResponse nodeOperation(DataTransferRequest.JobDataTransferRequest request) {

    logger.debug("[{}][{}][{}] Adding data packet", clusterService.localNode(), request.getJobId(), request.getDataId());
    // The service receives the whole node request, packet included; the reply carries the local
    // node and the current time.
    dataTransferService.addDataPacket(request);
    return new BroadcastResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
  }
}
