/*
 * Transport action that creates a data entry on each target node. On the calling node it copies
 * the job id, data id and fields into one CreateDataRequest.Request. Each node passes that copy to
 * DataStoreRequestHandler.handleCreate and answers with its local node and the current time in
 * milliseconds. The successes and FailedNodeException entries are then wrapped, with the cluster
 * name, into one DataNodesResponse.
 */
package io.siren.federate.core.action.data.create;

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
 * Creates a data entry through DataStoreRequestHandler on each selected node.
 */
public class TransportCreateDataAction extends
        DataNodesAction<CreateDataRequest, DataNodesResponse, CreateDataRequest.Request, DataNodesResponse.DataNodeResponse> {

    @Inject
    public TransportCreateDataAction(ThreadPool threadPool,
                                     ClusterService clusterService,
                                     TransportService transportService,
                                     DataStoreRequestHandler dataTransferService,
                                     ActionFilters actionFilters) {
        // Wires the action name and the readers used to decode the incoming request, the node
        // request and the node responses.
        super(CreateDataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, CreateDataRequest::new, CreateDataRequest.Request::new,
                DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse combineResponses(CreateDataRequest request,
                                            List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                            List<FailedNodeException> failedNodeExceptions) {
        // Node failures do not raise an error here; they travel inside the response next to the
        // successes.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }


    @Override
    protected CreateDataRequest.Request newNodeRequest(CreateDataRequest request) {
        // Every target node receives the same ids, and the node request holds the same fields
        // array reference.
        return new CreateDataRequest.Request(request.getJobId(), request.getDataId(), request.getFields());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(CreateDataRequest.Request request) {
        // Logs the local node, job id and data id before the create runs.
        logger.debug("[{}][{}][{}] Creating new data entry", clusterService.localNode(), request.getJobId(), request.getDataId());
        dataTransferService.handleCreate(request);
        // The response, with its timestamp, is built only after handleCreate has returned.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
