/*
 * Runs the delete data action. The request becomes one DeleteDataNodeRequest per target node
 * carrying only the job and data ids; each node asks its DataTransferService to delete the entry
 * and replies with its local node and a timestamp. The inherited combineResponses separates the
 * replies from the failures, and the result is wrapped with the cluster name into a
 * DataNodesResponse.
 */
package io.siren.federate.core.data.action.delete;

import io.siren.federate.core.transfer.DataTransferService;
import io.siren.federate.core.data.action.DataNodesAction;
import io.siren.federate.core.action.data.DataNodesResponse;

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
 * Fans a delete request out to the target nodes and gathers each node's acknowledgement into one
 * DataNodesResponse.
 */
public class TransportDeleteDataAction extends DataNodesAction<DeleteDataRequest, DataNodesResponse,
        DeleteDataRequest.DeleteDataNodeRequest, DataNodesResponse.DataNodeResponse> {
    @Inject
    public TransportDeleteDataAction(ThreadPool threadPool, ClusterService clusterService,
                                     TransportService transportService, DataTransferService dataTransferService,
                                     ActionFilters actionFilters) {
        // Takes its action name from DeleteDataAction, so the transport handler and the client
        // action type register under the same string.
        super(DeleteDataAction.ACTION_NAME, threadPool, clusterService, transportService,
                dataTransferService, actionFilters, DeleteDataRequest::new, DeleteDataRequest.DeleteDataNodeRequest::new,
                DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse newResponse(DeleteDataRequest request, List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                       List<FailedNodeException> failedNodeExceptions) {
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected DeleteDataRequest.DeleteDataNodeRequest newNodeRequest(DeleteDataRequest request) {
        // Only the two ids travel to the nodes; JobDataRequest.validate reports either one if it
        // is null.
        return new DeleteDataRequest.DeleteDataNodeRequest(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(DeleteDataRequest.DeleteDataNodeRequest request) {
        // Unlike the create action's log line, this one does not include the local node.
        logger.debug("[{}][{}] Deleting data entry", request.getJobId(), request.getDataId());
        dataTransferService.delete(request);
        // Reached only when delete returns normally; the time is taken after the delete call.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
