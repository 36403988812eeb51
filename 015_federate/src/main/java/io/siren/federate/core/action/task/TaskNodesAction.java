/*
 * Base for nodes task transport actions: it hands the node request reader to TransportNodesAction
 * and runs the per-node work on the "federate.planner" executor of the given thread pool. The data
 * upload, data staging, search and buffer allocator services are kept in protected fields for
 * subclasses. Once the node responses and failures are gathered, newResponse passes them to
 * combineNodeResponses, which each subclass implements to build its response.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.messaging.DataUploadService;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;

import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class TaskNodesAction<
        Request extends FederateNodesRequest<Request>,
        Response extends FederateNodesResponse<?>,
        NodeRequest extends FederateNodesRequest.NodeRequest,
        NodeResponse extends FederateNodesResponse.NodeResponse>
        extends TransportNodesAction<Request, Response, NodeRequest, NodeResponse> {
    protected final DataUploadService dataUploadService;
    protected final DataStagingService dataStagingService;
    protected final SearchService searchService;
    protected final BufferAllocatorService bufferAllocatorService;

    public TaskNodesAction(String actionName, ThreadPool threadPool,
            ClusterService clusterService, TransportService transportService,
            DataUploadService dataUploadService, DataStagingService dataStagingService,
            ActionFilters actionFilters, SearchService searchService,
            BufferAllocatorService bufferAllocatorService,
            Writeable.Reader<Request> request, Writeable.Reader<NodeRequest> nodeRequest,
            Class<NodeResponse> nodeResponseClass) {
        super(actionName, clusterService, transportService, actionFilters, nodeRequest,
                threadPool.executor("federate.planner"));
        this.dataUploadService = dataUploadService;
        this.dataStagingService = dataStagingService;
        this.searchService = searchService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    @Override
    protected Response newResponse(Request request, List<NodeResponse> list, List<FailedNodeException> list1) {
        // The successful node responses and the failures reach the subclass unchanged and in the
        // same order.
        return combineNodeResponses(request, list, list1);
    }

    /**
     * Receives the successful node responses and the failed nodes separately; either list may be
     * empty.
     */
    protected abstract Response combineNodeResponses(Request request, List<NodeResponse> responses, List<FailedNodeException> exceptions);
}
