/*
 * Runs the delete job on the target nodes through the hooks that TransportJobAction calls.
 * newNodeRequest builds a per-node Item holding just the job id and data id. nodeOperation hands
 * that Item to DataTransferService on the receiving node, readNodeResponse decodes replies, and
 * createResponse merges them with any node failures into one DataResponse.
 */
package io.siren.federate.core.action.delete;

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
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportDeleteAction extends TransportJobAction<DeleteRequest2,
                                                                      DataResponse,
                                                                      DeleteRequest2.Item,
                                                                      DataResponse.NodeResponse> {

    @Inject
    public TransportDeleteAction(ThreadPool threadPool, ClusterService clusterService,
                                 TransportService transportService, DataTransferService dataTransferService,
                                 ActionFilters actionFilters) {
        super(DeleteAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, DeleteRequest2::new, DeleteRequest2.Item::new,
                DataResponse.NodeResponse.class);
    }

    @Override
    protected DataResponse createResponse(DeleteRequest2 request, List<DataResponse.NodeResponse> responses,
                                       List<FailedNodeException> failures) {
        // Successful replies and failed nodes are combined with the cluster name; the request
        // argument is not used.
        return new DataResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected DeleteRequest2.Item newNodeRequest(DeleteRequest2 request) {
        // Only the job id and data id are forwarded, since a delete carries no payload.
        return new DeleteRequest2.Item(request.getJobId(), request.getDataId());
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(DeleteRequest2.Item request) {
        logger.debug("[{}][{}] Deleting data entry", request.getJobId(), request.getDataId());
        // Delegates the deletion itself. No exception is caught here, so any runtime failure from
        // process escapes nodeOperation.
        dataTransferService.process(request);
        // The reply carries the local node and the wall-clock time in milliseconds, taken after
        // process returns.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
