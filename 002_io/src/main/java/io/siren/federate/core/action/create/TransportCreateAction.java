/*
 * Runs the create job on the target nodes by supplying the hooks that TransportJobAction calls.
 * newNodeRequest turns the cluster request into a per-node Item, and nodeOperation handles that
 * Item on the receiving node through DataTransferService. readNodeResponse decodes each node's
 * reply, and createResponse merges the replies. The constructor registers the action name and the
 * stream constructors used to read both request types.
 */
package io.siren.federate.core.action.create;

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

public class TransportCreateAction extends TransportJobAction<CreateRequest,
                                                                    DataResponse,
                                                                    CreateRequest.Item,
                                                                    DataResponse.NodeResponse> {

    @Inject
    public TransportCreateAction(ThreadPool threadPool, ClusterService clusterService,
                                 TransportService transportService, DataTransferService dataTransferService,
                                 ActionFilters actionFilters) {
        super(CreateAction.NAME, threadPool, clusterService, transportService, dataTransferService,
                actionFilters, CreateRequest::new, CreateRequest.Item::new,
                DataResponse.NodeResponse.class);
    }

    @Override
    protected DataResponse createResponse(CreateRequest request, List<DataResponse.NodeResponse> responses,
                                       List<FailedNodeException> failures) {
        // Node replies and per-node failures are packed together with the cluster name; the
        // original request is not consulted.
        return new DataResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected CreateRequest.Item newNodeRequest(CreateRequest request) {
        // Copies the job id, data id and schema into the Item. On the coordinating node, the
        // schema view is passed by reference rather than copied.
        return new CreateRequest.Item(request.getJobId(), request.getDataId(), request.getSchema());
    }

    @Override
    protected DataResponse.NodeResponse readNodeResponse(StreamInput in) throws IOException {
        return new DataResponse.NodeResponse(in);
    }

    @Override
    protected DataResponse.NodeResponse nodeOperation(CreateRequest.Item request) {
        logger.debug("[{}][{}][{}] Creating new data entry", clusterService.localNode(),
                                                             request.getJobId(), request.getDataId());
        // All the actual work is delegated here. There is no catch, so any runtime exception from
        // process propagates out of nodeOperation.
        dataTransferService.process(request);
        // The reply records the local node and the wall-clock time in milliseconds taken after
        // processing returned.
        return new DataResponse.NodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
