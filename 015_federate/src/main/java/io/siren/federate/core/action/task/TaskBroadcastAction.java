/*
 * Base for broadcast task transport actions: it passes the request and shard request readers to
 * TransportBroadcastAction and runs the shard work on the "federate.planner" executor. The data
 * upload, data staging, search and buffer allocator services are kept in protected fields for
 * subclasses to use. Before any shard runs, the inherited flow asks checkGlobalBlock and
 * checkRequestBlock, which here reject the request when the cluster, or any of the resolved
 * concrete indices, is blocked at the READ level. Subclasses can change that rule by overriding
 * the two build methods instead of the check methods.
 */
package io.siren.federate.core.action.task;

import io.siren.federate.core.messaging.DataUploadService;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.transport.TransportService;

public abstract class TaskBroadcastAction<
        Request extends FederateBroadcastRequest<Request>,
        Response extends FederateBroadcastResponse,
        ShardRequest extends FederateBroadcastRequest.ShardRequest,
        ShardResponse extends FederateBroadcastResponse.ShardResponse>
        extends TransportBroadcastAction<Request, Response, ShardRequest, ShardResponse> {
    protected final DataUploadService dataUploadService;
    protected final DataStagingService dataStagingService;
    protected final SearchService searchService;
    protected final BufferAllocatorService bufferAllocatorService;

    public TaskBroadcastAction(String actionName, ClusterService clusterService, TransportService transportService,
            DataUploadService dataUploadService, DataStagingService dataStagingService,
            ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
            SearchService searchService, BufferAllocatorService bufferAllocatorService,
            Writeable.Reader<Request> request, Writeable.Reader<ShardRequest> shardRequest) {
        super(actionName, clusterService, transportService, actionFilters, indexNameExpressionResolver, request,
              shardRequest, transportService.getThreadPool().executor("federate.planner"));
        this.dataUploadService = dataUploadService;
        this.dataStagingService = dataStagingService;
        this.searchService = searchService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    protected ClusterBlockException buildGlobalBlock(ClusterState state, Request request) {
        // Returns null when no global READ block is present, which lets the request go on.
        return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
    }

    protected ClusterBlockException buildIndicesBlock(ClusterState state, Request request, String[] concreteIndices) {
        // Checks only the concrete indices resolved from the request, not the raw index
        // expressions.
        return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
    }

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, Request request, String[] concreteIndices) {
        // The inherited check methods delegate to the build methods, so a subclass overriding
        // buildIndicesBlock changes this check.
        return buildIndicesBlock(state, request, concreteIndices);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, Request request) {
        return buildGlobalBlock(state, request);
    }
}
