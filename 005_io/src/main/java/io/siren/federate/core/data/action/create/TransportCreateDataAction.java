/*
 * Runs the create data action. The incoming request becomes one CreateDataNodeRequest per target
 * node; each node logs, asks its DataTransferService to create the entry, and replies with its
 * local node and a timestamp. The inherited combineResponses separates the replies from the
 * failures, and newResponse wraps both lists with the cluster name into a DataNodesResponse.
 */
package io.siren.federate.core.data.action.create;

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
 * Fans a create request out to the target nodes and gathers each node's acknowledgement into one
 * DataNodesResponse.
 */
public class TransportCreateDataAction extends DataNodesAction<CreateDataRequest, DataNodesResponse,
        CreateDataRequest.CreateDataNodeRequest, DataNodesResponse.DataNodeResponse> {

    @Inject
    public TransportCreateDataAction(ThreadPool threadPool, ClusterService clusterService,
                                     TransportService transportService, DataTransferService dataTransferService,
                                     ActionFilters actionFilters) {
        // Uses the action name from CreateDataAction and the stream readers for both request
        // levels; replies use the plain DataNodeResponse class.
        super(CreateDataAction.ACTION_NAME, threadPool, clusterService, transportService,
                dataTransferService, actionFilters, CreateDataRequest::new, CreateDataRequest.CreateDataNodeRequest::new,
                DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse newResponse(CreateDataRequest request, List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                       List<FailedNodeException> failedNodeExceptions) {
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected CreateDataRequest.CreateDataNodeRequest newNodeRequest(CreateDataRequest request) {
        // Every target node gets the same job id, data id and fields array from the top-level
        // request.
        return new CreateDataRequest.CreateDataNodeRequest(request.getJobId(), request.getDataId(),
                request.getFields());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        // Decodes a remote node's reply, which that node built in nodeOperation.
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(CreateDataRequest.CreateDataNodeRequest request) {
        logger.debug("[{}][{}][{}] Creating new data entry", clusterService.localNode(), request.getJobId(), request.getDataId());
        // An exception from create propagates out of nodeOperation, so this node then returns no
        // DataNodeResponse.
        dataTransferService.create(request);
        // The timestamp is wall-clock milliseconds, taken after create returns.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
