/*
 * Updates the truncated metadata of a job's data entry on each target node, following the same
 * path as the delete action. newNodeRequest copies the job id and data id into an
 * UpdateMetadataItem, and nodeOperation passes it to the shared MessagingService and replies with
 * the local node and a timestamp. newNodeResponse decodes each reply, and newResponse collects the
 * replies and node failures into a DataEntryResponse. Unlike the delete action, no executor name
 * is given to the base constructor.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.action.data.DataEntryResponse;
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
 * Updates the truncated metadata of a job's data entry on the target nodes
 */
public class TransportUpdateMetadataAction
        extends NodesTransferAction<UpdateMetadataRequest, DataEntryResponse, UpdateMetadataRequest.UpdateMetadataItem, DataEntryResponse.TransferNodeResponse> {

    @Inject
    public TransportUpdateMetadataAction(final ThreadPool threadPool, final ClusterService clusterService,
                                         final TransportService transportService, final MessagingService dataTransferService,
                                         final ActionFilters actionFilters) {
        super(UpdateMetadataAction.NAME, threadPool, clusterService, transportService, dataTransferService, actionFilters, UpdateMetadataRequest::new,
                UpdateMetadataRequest.UpdateMetadataItem::new, DataEntryResponse.TransferNodeResponse.class);
    }

    @Override
    protected DataEntryResponse newResponse(final UpdateMetadataRequest request, final List<DataEntryResponse.TransferNodeResponse> nodeResponses, final List<FailedNodeException> failedNodeExceptions) {
        // Per-node failures travel inside the response next to the successes, so one failing node
        // does not fail the call here.
        return new DataEntryResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected UpdateMetadataRequest.UpdateMetadataItem newNodeRequest(final UpdateMetadataRequest request) {
        // The item carries only the job id and data id; the target node ids are not copied into
        // it.
        return new UpdateMetadataRequest.UpdateMetadataItem(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataEntryResponse.TransferNodeResponse newNodeResponse(final StreamInput in, final DiscoveryNode node) throws IOException {
        return new DataEntryResponse.TransferNodeResponse(in);
    }

    @Override
    protected DataEntryResponse.TransferNodeResponse nodeOperation(final UpdateMetadataRequest.UpdateMetadataItem request) {
        logger.debug("[{}][{}] Updating truncated metadata", request.getJobId(), request.getDataId());
        // Exceptions from updateMetadata propagate out instead of becoming a reply; a successful
        // reply only names the answering node and the wall-clock time in milliseconds.
        dataTransferService.updateMetadata(request);
        return new DataEntryResponse.TransferNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
