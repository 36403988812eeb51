/*
 * Base transport action for tasks broadcast to shards, holding the data upload, data staging and
 * buffer allocator services and searchService for subclasses to use. Shard operations run on the
 * "federate.planner" executor. Both cluster block checks are done at READ level, globally and for
 * the concrete indices, through protected hooks that subclasses can override. Subclasses supply
 * the request and shard request suppliers and the shard-level logic.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.upload.DataUploadService;

import java.util.function.Supplier;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.c;
import org.elasticsearch.transport.TransportService;

/**
 * Request and shard request types must come from BroadcastTaskRequestBase, and responses from
 * BroadcastTaskResponseBase, so the shard-level types match their request-level parents.
 */
public abstract class TransportBroadcastTaskAction<Request extends BroadcastTaskRequestBase<Request>, Response extends BroadcastTaskResponseBase,
        ShardRequest extends BroadcastTaskRequestBase.BroadcastTaskShardRequestBase, ShardResponse extends BroadcastTaskResponseBase.BroadcastTaskShardResponseBase>
        extends TransportBroadcastAction<Request, Response, ShardRequest, ShardResponse> {

    protected final DataUploadService dataUploadService;
    protected final DataStagingService dataStagingService;
    protected final c searchService;
    protected final BufferAllocatorService bufferAllocatorService;

    public TransportBroadcastTaskAction(String actionName,
                                           ClusterService clusterService,
                                           TransportService transportService,
                                           DataUploadService dataUploadService,
                                           DataStagingService dataStagingService,
                                           ActionFilters actionFilters,
                                           IndexNameExpressionResolver indexNameExpressionResolver,
                                           c searchService,
                                           BufferAllocatorService bufferAllocatorService,
                                           Supplier<Request> requestSupplier,
                                           Supplier<ShardRequest> nodeRequestSupplier) {
        // The last argument names the executor the framework uses for shard-level work.
        super(actionName, clusterService, transportService, actionFilters, indexNameExpressionResolver, requestSupplier,
                nodeRequestSupplier, "federate.planner");
        this.dataUploadService = dataUploadService;
        this.dataStagingService = dataStagingService;
        this.searchService = searchService;
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Default hook: a global READ block fails the request; a null result lets it continue.
     */
    protected ClusterBlockException globalBlockException(ClusterState state, Request request) {
        return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
    }

    /**
     * Default hook: a READ block on any of the resolved indices fails the request.
     */
    protected ClusterBlockException indicesBlockException(ClusterState state, Request request, String[] concreteIndices) {
        return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
    }

    /**
     * Bridges the framework's raw BroadcastRequest to the typed hook; the cast holds because the
     * framework passes this action's own request.
     */
    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, BroadcastRequest request, String[] ss) {
        return indicesBlockException(state, (Request) request, ss);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, BroadcastRequest request) {
        return globalBlockException(state, (Request) request);
    }

}
