package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.DataNodesAction;
import io.siren.federate.core.action.data.DataResponse;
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
 * Deletes a data entry through DataTransferService on each selected node.
 */
public class TransportDeleteDataAction extends
        DataNodesAction<DeleteDataRequest, DataResponse, DeleteDataRequest.DeleteDataNodeRequest, DataResponse.NodeResponse> {

    @Inject
    public TransportDeleteDataAction(ThreadPool threadPool,
                                     ClusterService clusterService,
                                     TransportService transportService,
                                     DataTransferService dataTransferService,
                                     ActionFilters actionFilters) {
        super(DeleteDataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, DeleteDataRequest::new, DeleteDataRequest.DeleteDataNodeRequest::new,
                DataResponse.NodeResponse.class);
    }

    @Override
    protected DataResponse combineResponses(DeleteDataRequest request,
                                            List<DataResponse.NodeResponse> nodeResponses,
                                            List<FailedNodeException> failedNodeExceptions) {
        // The response keeps failed nodes beside successful ones, so callers must check both
        // lists.
        return new DataResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }


    @Override
    protected DeleteDataRequest.DeleteDataNodeRequest newNodeRequest(DeleteDataRequest request) {
        // Only the ids travel to each node; no payload is sent.
        return new DeleteDataRequest.DeleteDataNodeRequest(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(DeleteDataRequest.DeleteDataNodeRequest request) {
        logger.debug("[{}][{}] Deleting data entry", request.getJobId(), request.getDataId());
        dataTransferService.deleteData(request);
        // The timestamp is this node's wall-clock time in milliseconds, taken after deleteData
        // returns.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
