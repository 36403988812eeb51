/*
 * Runs a metadata update for one data entry as a nodes action. The incoming request becomes one
 * request per node, each node applies the update locally, and the results are gathered into a
 * single response. The DataNodesAction base drives this flow through the overrides newNodeRequest,
 * nodeOperation, readNodeResponse and combineResponses. Only the job id and the data id travel to
 * the nodes.
 */
package io.siren.federate.core.action.data.metadata;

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
 * Marks the metadata of a data entry as updated through DataStoreRequestHandler on each selected node.
 */
public class DataMetadataHandler extends
        DataNodesAction<UpdateMetadataRequest, DataNodesResponse, UpdateMetadataRequest.Request, DataNodesResponse.DataNodeResponse> {

    @Inject
    public DataMetadataHandler(ThreadPool threadPool,
                               ClusterService clusterService,
                               TransportService transportService,
                               DataStoreRequestHandler dataTransferService,
                               ActionFilters actionFilters) {
        // This registers the action under UpdateMetadataAction.NAME, along with the readers for
        // the top-level and per-node requests and the class of the node response.
        super(UpdateMetadataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, UpdateMetadataRequest::new, UpdateMetadataRequest.Request::new,
                DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse combineResponses(UpdateMetadataRequest request,
                                                 List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                                 List<FailedNodeException> failedNodeExceptions) {
        // Failed nodes are kept in the response next to the successful ones, rather than failing
        // the whole action here.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected UpdateMetadataRequest.Request newNodeRequest(UpdateMetadataRequest request) {
        return new UpdateMetadataRequest.Request(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(UpdateMetadataRequest.Request request) {
        logger.debug("[{}][{}] Updating metadata of data entry", request.getJobId(), request.getDataId());
        // The update itself is done by the inherited request handler. The node only reports its
        // identity and the wall-clock time in milliseconds after that call returns.
        dataTransferService.handleMetadataUpdate(request);
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

}
