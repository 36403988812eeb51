/*
 * Fans an update of truncated metadata out to the target nodes of a job's data. The coordinating
 * side builds one node request per node, carrying only the job id and data id, since the request
 * has no payload. Each node hands that request to the DataTransferService and answers with its
 * identity and a timestamp. Node answers and node failures are then gathered into one
 * DataNodesResponse under the cluster name. The request readers passed to the parent constructor
 * are what deserialize the incoming request and node requests.
 */
package io.siren.federate.core.cluster.metadata;

import io.siren.federate.core.data.action.DataNodesAction;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.transfer.DataTransferService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action that updates the truncated metadata of a job's data on the target nodes.
 */
public class UpdateMetadataTransportAction extends DataNodesAction<UpdateMetadataRequest, DataNodesResponse, UpdateMetadataRequest.UpdateMetadataNodeRequest, DataNodesResponse.DataNodeResponse> {
    @Inject
    public UpdateMetadataTransportAction(ThreadPool threadPool,
                                         ClusterService clusterService,
                                         TransportService transportService,
                                         DataTransferService dataTransferService,
                                         ActionFilters actionFilters) {
        super(UpdateMetadataAction.NAME,
            threadPool,
            clusterService,
            transportService,
            dataTransferService,
            actionFilters,
            UpdateMetadataRequest::new,
            UpdateMetadataRequest.UpdateMetadataNodeRequest::new,
            DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse newResponse(UpdateMetadataRequest request, List<DataNodesResponse.DataNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected UpdateMetadataRequest.UpdateMetadataNodeRequest newNodeRequest(UpdateMetadataRequest request) {
        // Only the job id and data id are copied into the node request, so every node receives the
        // same empty-payload request.
        return new UpdateMetadataRequest.UpdateMetadataNodeRequest(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(UpdateMetadataRequest.UpdateMetadataNodeRequest request) {
        logger.debug("[{}][{}] Updating truncated metadata", request.getJobId(), request.getDataId());
        // The actual metadata change is done by the transfer service on the local node; this
        // action only routes the request to it.
        dataTransferService.updateMetadata(request);

        // The answer records the local node and the wall-clock time at which the update finished
        // here.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
