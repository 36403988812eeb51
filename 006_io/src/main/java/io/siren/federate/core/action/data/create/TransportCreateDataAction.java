package io.siren.federate.core.action.data.create;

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
 * Creates a data entry through DataTransferService on each selected node.
 */
public class TransportCreateDataAction extends
        DataNodesAction<CreateDataRequest, DataResponse, CreateDataRequest.CreateDataNodeRequest, DataResponse.NodeResponse> {

    @Inject
    public TransportCreateDataAction(ThreadPool threadPool,
                                     ClusterService clusterService,
                                     TransportService transportService,
                                     DataTransferService dataTransferService,
                                     ActionFilters actionFilters) {
        super(CreateDataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, CreateDataRequest::new, CreateDataRequest.CreateDataNodeRequest::new,
                DataResponse.NodeResponse.class);
    }

    @Override
    protected DataResponse combineResponses(CreateDataRequest request,
                                            List<DataResponse.NodeResponse> nodeResponses,
                                            List<FailedNodeException> failedNodeExceptions) {
        // The response keeps failed nodes beside successful ones, so callers must check both
        // lists.
        return new DataResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }


    @Override
    protected CreateDataRequest.CreateDataNodeRequest newNodeRequest(CreateDataRequest request) {
        // Every target node gets the same job id, data id and payload.
        return new CreateDataRequest.CreateDataNodeRequest(request.getJobId(), request.getDataId(), request.getPayload());
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(CreateDataRequest.CreateDataNodeRequest request) {
        logger.debug("[{}][{}][{}] Creating new data entry", clusterService.localNode(), request.getJobId(), request.getDataId());
        dataTransferService.createData(request);
        // The timestamp is this node's wall-clock time in milliseconds, taken after createData
        // returns.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
