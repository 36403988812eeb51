/*
 * Deletes a job's data entry on each target node. newNodeRequest copies the job id and data id
 * from the top-level DeleteDataRequest into the DeleteDataItem that nodeOperation receives.
 * nodeOperation hands that item to the shared MessagingService and answers with the local node and
 * a timestamp. newNodeResponse decodes each node's answer, and newResponse gathers the answers and
 * per-node failures into one DataNodesResponse.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.NodesTransferAction;
import io.siren.federate.core.messaging.MessagingService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Deletes a data entry of a job on the target nodes
 */
public class TransportDeleteDataAction
        extends NodesTransferAction<DeleteDataRequest, DataNodesResponse, DeleteDataRequest.DeleteDataItem, DataNodesResponse.DataNodeResponse> {

    @Inject
    public TransportDeleteDataAction(final ThreadPool threadPool, final ClusterService clusterService,
                                     final TransportService transportService, final MessagingService dataTransferService,
                                     final ActionFilters actionFilters) {
        // The GENERIC pool name is passed to the base class, and the reader for each request and
        // item must match how those objects are serialized.
        super(DeleteDataAction.NAME, threadPool, ThreadPool.Names.GENERIC, clusterService, transportService, dataTransferService, actionFilters, DeleteDataRequest::new,
                DeleteDataRequest.DeleteDataItem::new, DataNodesResponse.DataNodeResponse.class);
    }

    @Override
    protected DataNodesResponse newResponse(final DeleteDataRequest request, final List<DataNodesResponse.DataNodeResponse> nodeResponses, final List<FailedNodeException> failedNodeExceptions) {
        // Failed nodes are kept next to the successful replies instead of failing the whole
        // response, so a caller must inspect both lists.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected DeleteDataRequest.DeleteDataItem newNodeRequest(final DeleteDataRequest request) {
        // Only the job id and data id are copied; the target node ids of the top-level request are
        // not part of the item.
        return new DeleteDataRequest.DeleteDataItem(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse newNodeResponse(final StreamInput in, final DiscoveryNode node) throws IOException {
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(final DeleteDataRequest.DeleteDataItem request) {
        logger.debug("[{}][{}] Deleting data entry", request.getJobId(), request.getDataId());
        // Any exception from deleteData leaves this method and is not encoded in a reply; a reply
        // only records which node answered and the wall-clock time in milliseconds.
        dataTransferService.deleteData(request);
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
