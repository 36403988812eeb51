/*
 * Runs the metadata-update job on the target nodes by implementing the hooks that
 * TransportJobAction calls. newNodeRequest builds a per-node Item from the job id and data id.
 * nodeOperation passes that Item to DataTransferService locally, readNodeResponse decodes each
 * reply, and createResponse merges replies and failures with the cluster name. The constructor
 * registers the action name and the stream constructors for both request types.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.job.TransportJobAction;
import io.siren.federate.core.transfer.DataTransferService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportUpdateMetadataAction extends TransportJobAction<UpdateMetadataRequest,
                                                                      DataResponse,
                                                                      UpdateMetadataRequest.Item,
                                                                      DataResponse.NodeResponse> {

    @Inject
    public TransportUpdateMetadataAction(Settings settings, ThreadPool threadPool, ClusterService clusterService,
                                 TransportService transportService, DataTransferService dataTransferService,
                                 ActionFilters actionFilters) {
        // Registers this handler under the update-metadata action name, with constructors used to
        // read the cluster request and the per-node Item from the transport stream.
        super(UpdateMetadataAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, UpdateMetadataRequest::new, UpdateMetadataRequest.Item::new,
                DataResponse.NodeResponse.class);
    }

    @Override
    protected DataResponse createResponse(UpdateMetadataRequest request, List<DataResponse.NodeResponse> responses,
                                       List<FailedNodeException> failures) {
        // Successful node replies and failed nodes are combined into one DataResponse; the request
        // itself is not read.
        return new DataResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected UpdateMetadataRequest.Item newNodeRequest(UpdateMetadataRequest request) {
        // Only the job id and data id reach each node; the request has no payload.
        return new UpdateMetadataRequest.Item(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(UpdateMetadataRequest.Item request) {
        logger.debug("[{}][{}] Updating truncated metadata", request.getJobId(), request.getDataId());
        // The update is carried out by the transfer service. No exception is caught here, so any
        // runtime failure propagates out of nodeOperation.
        dataTransferService.process(request);
        // The reply records the local node and the wall-clock time in milliseconds after
        // processing finished.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
