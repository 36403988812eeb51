/*
 * Base transport action for running a task on a set of nodes, holding the same services for
 * subclasses. The framework hands back per-node results either as two lists or as one
 * AtomicReferenceArray that mixes responses and FailedNodeException entries. Both newResponse
 * overloads end in createResponse, which each subclass implements to build its concrete response.
 * Node operations run on the "federate.planner" executor.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.upload.DataUploadService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.c;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * NodeRequest and NodeResponse are tied to the TaskNodesRequest and TaskNodesResponse nested
 * types, so node requests carry the job id, task class and collector settings.
 */
public abstract class TransportNodesTaskAction<Request extends TaskNodesRequest<Request>, Response extends TaskNodesResponse, NodeRequest extends TaskNodesRequest.TaskNodeRequest,
        NodeResponse extends TaskNodesResponse.TaskNodeResponse> extends TransportNodesAction<Request, Response, NodeRequest, NodeResponse> {

    protected final DataUploadService dataUploadService;
    protected final DataStagingService dataStagingService;
    protected final c searchService;
    protected final BufferAllocatorService bufferAllocatorService;

    public TransportNodesTaskAction(String actionName,
                                       ThreadPool threadPool,
                                       ClusterService clusterService,
                                       TransportService transportService,
                                       DataUploadService dataUploadService,
                                       DataStagingService dataStagingService,
                                       ActionFilters actionFilters,
                                       c searchService,
                                       BufferAllocatorService bufferAllocatorService,
                                       Supplier<Request> requestSupplier,
                                       Supplier<NodeRequest> nodeRequestSupplier,
                                       Class<NodeResponse> nodeResponseClass) {
        // The executor name tells the framework which thread pool runs the per-node work.
        super(actionName, threadPool, clusterService, transportService, actionFilters, requestSupplier, nodeRequestSupplier,
                "federate.planner", nodeResponseClass);
        this.dataUploadService = dataUploadService;
        this.dataStagingService = dataStagingService;
        this.searchService = searchService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Splits the mixed array into successes and failures while keeping slot order; for example,
     * slots [A, failure B, C] give node responses [A, C] and failures [B].
     */
    protected Response combineNodeResponses(Request request, AtomicReferenceArray nodesResponses) {
        List<NodeResponse> nodeResponses = new ArrayList<>();
        List<FailedNodeException> failedNodeExceptions = new ArrayList<>();
        for (int i = 0; i < nodesResponses.length(); i++) {
            Object response = nodesResponses.get(i);
            if (response instanceof FailedNodeException) {
                failedNodeExceptions.add((FailedNodeException) response);
            } else {
                // Any entry that is not a FailedNodeException is cast to NodeResponse, so an entry
                // of another type would throw ClassCastException here.
                nodeResponses.add((NodeResponse) response);
            }
        }
        return createResponse(request, nodeResponses, failedNodeExceptions);
    }

    /**
     * Subclasses build the concrete response here; both newResponse paths reach it.
     */
    protected abstract Response createResponse(Request request, List<NodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions);

    @Override
    protected BaseNodesResponse newResponse(BaseNodesRequest request, List list, List failedNodeExceptions) {
        return createResponse((Request) request, (List<NodeResponse>) list, (List<FailedNodeException>) failedNodeExceptions);
    }

    @Override
    protected BaseNodesResponse newResponse(BaseNodesRequest request, AtomicReferenceArray array) {
        return combineNodeResponses((Request) request, array);
    }

}
