/*
 * Transport action that deletes a data entry on each target node. The calling node copies only the
 * job id and data id into a DeleteDataRequest.Request. Each node passes that copy to
 * DataStoreRequestHandler.handleDelete and answers with its local node and the current time in
 * milliseconds. The successes and FailedNodeException entries are then wrapped, with the cluster
 * name, into one DataNodesResponse.
 */
package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.DataNodesAction;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.network.DataStoreRequestHandler;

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
 * Deletes a data entry through DataStoreRequestHandler on each selected node.
 */
public class TransportDeleteDataAction extends
        DataNodesAction<DeleteDataRequest, DataNodesResponse, DeleteDataRequest.Request, DataNodesResponse.DataNodeResponse> {

    @Inject
    public TransportDeleteDataAction(ThreadPool threadPool,
                                     ClusterService clusterService,
                                     TransportService transportService,
                                     DataStoreRequestHandler dataTransferService,
                                     ActionFilters actionFilters) {
        // Wires the action name and the readers for the incoming request, the node request and the
        // node responses.
        super(DeleteDataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, DeleteDataRequest::new, DeleteDataRequest.Request::new,
                DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse combineResponses(DeleteDataRequest request,
                                            List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                            List<FailedNodeException> failedNodeExceptions) {
        // Node failures do not raise an error here; they are carried in the response next to the
        // successes.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }


    @Override
    protected DeleteDataRequest.Request newNodeRequest(DeleteDataRequest request) {
        // Only the two ids are forwarded; a delete needs no payload.
        return new DeleteDataRequest.Request(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(DeleteDataRequest.Request request) {
        // Logs the job id and data id only, without the local node that the create action
        // includes.
        logger.debug("[{}][{}] Deleting data entry", request.getJobId(), request.getDataId());
        dataTransferService.handleDelete(request);
        // Built only after handleDelete has returned, so the timestamp is taken once the delete
        // call is done.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
