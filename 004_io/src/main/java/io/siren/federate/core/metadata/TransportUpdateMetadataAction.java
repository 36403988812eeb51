/*
 * Broadcasts a metadata update for one job's data to nodes. The node request carries only the job
 * and data ids. Each node passes the request to the data transfer service's updateMetadata.
 * Replies and node failures are gathered into one broadcast response that carries the cluster
 * name.
 */
package io.siren.federate.core.metadata;

import io.siren.federate.core.action.data.BroadcastResponse;
import io.siren.federate.core.action.data.BroadcastTransportAction;
import io.siren.federate.core.service.DataTransferService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportUpdateMetadataAction
    extends BroadcastTransportAction<UpdateMetadataRequest, BroadcastResponse,
    UpdateMetadataRequest.UpdateMetadataNodeRequest, BroadcastResponse.NodeResponse> {

  @Inject
  public TransportUpdateMetadataAction(Settings settings, ThreadPool threadPool, ClusterService clusterService,
                                       TransportService transportService, DataTransferService dataTransferService,
                                       ActionFilters actionFilters) {

    // Requests are read with plain stream constructors, since no buffers are involved.
    super(UpdateMetadataAction.NAME, threadPool, clusterService, transportService, dataTransferService, actionFilters,
        UpdateMetadataRequest::new, UpdateMetadataRequest.UpdateMetadataNodeRequest::new,
        BroadcastResponse.NodeResponse.class);
  }

  @Override
  protected BroadcastResponse newResponse(UpdateMetadataRequest request,
                                          List<BroadcastResponse.NodeResponse> nodeResponses,
                                          List<FailedNodeException> failedNodeExceptions) {

    return new BroadcastResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
  }

  @Override
  protected UpdateMetadataRequest.UpdateMetadataNodeRequest newNodeRequest(UpdateMetadataRequest request) {

    // Only the job id and the data id are copied from the coordinating request.
    return new UpdateMetadataRequest.UpdateMetadataNodeRequest(request.getJobId(), request.getDataId());
  }

  @Override
  protected BroadcastResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {

    return new BroadcastResponse.NodeResponse(in);
  }

  @Override
  protected BroadcastResponse.NodeResponse nodeOperation(UpdateMetadataRequest.UpdateMetadataNodeRequest request) {

    logger.debug("[{}][{}] Updating truncated metadata", request.getJobId(), request.getDataId());
    dataTransferService.updateMetadata(request);
    // The reply records the local node and the time at which the update finished.
    return new BroadcastResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
  }
}
