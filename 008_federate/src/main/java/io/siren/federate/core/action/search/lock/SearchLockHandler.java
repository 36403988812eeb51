/*
 * Broadcasts a lock request to one copy of each shard of the resolved indices, picked by
 * GroupShardsResolver with the request's preference. On every shard, the management thread pool
 * opens a reader context for the request's keep alive and, if asked, sets up the point-in-time
 * cache on it. Each shard replies with its node id, shard id and context id, and buildResponse
 * adds these to the counts and the failures. SearchLockReleaseHandler later frees contexts by
 * ShardSearchContextId, the same kind of id returned here.
 */
package io.siren.federate.core.action.search.lock;

import io.siren.federate.core.common.broadcast.FederateBroadcastAction;
import io.siren.federate.core.search.reader.ReaderContextLookup;
import io.siren.federate.core.search.routing.GroupShardsResolver;
import io.siren.federate.core.task.cache.PitCacheAccessor;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Takes a search lock on the shards of the indices: every shard opens a reader context that stays
 * open for the keep alive, or until the lock is released, so that the steps of a job search the
 * shards at the same point in time. When asked, the point-in-time cache of each reader context is
 * created too.
 */
public class SearchLockHandler extends FederateBroadcastAction<CreateLockRequest, CreateLockResponse,
        CreateLockRequest.CreateLockShardRequest, CreateLockResponse.CreateLockShardResponse> {

    /**
     * Built from the SearchService once in the constructor. It is used both to open reader
     * contexts and to look a context up again by its id.
     */
    private final ReaderContextLookup readerContexts;

    @Inject
    public SearchLockHandler(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters,
                             IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService) {
        // Shard operations run on the MANAGEMENT executor, and ClusterBlockLevel.READ is the block
        // level checked for this action.
        super(CreateLockAction.ACTION_NAME, clusterService, transportService, actionFilters, indexNameExpressionResolver,
                CreateLockRequest::new, CreateLockRequest.CreateLockShardRequest::new,
                transportService.getThreadPool().executor(ThreadPool.Names.MANAGEMENT), ClusterBlockLevel.READ);
        this.readerContexts = new ReaderContextLookup(searchService);
    }

    @Override
    protected CreateLockResponse buildResponse(List<CreateLockResponse.CreateLockShardResponse> shardResponses, int totalShards,
                                               int successfulShards, int failedShards, int skippedShards,
                                               List<DefaultShardOperationFailedException> shardFailures) {
        CreateLockResponse response = new CreateLockResponse(totalShards, successfulShards, failedShards, skippedShards, shardFailures);
        // The counts go into the constructor, and the per-shard lock entries (node, shard and
        // context id) are added afterwards.
        response.addShardResponses(shardResponses);
        return response;
    }

    @Override
    protected CreateLockRequest.CreateLockShardRequest newShardRequest(int numShards, ShardRouting shard, CreateLockRequest request) {
        // Each shard request copies the parent request, so the keep alive and the point-in-time
        // cache flag read in shardOperation come from there.
        return new CreateLockRequest.CreateLockShardRequest(shard.shardId(), request);
    }

    @Override
    protected CreateLockResponse.CreateLockShardResponse readShardResponse(StreamInput in) throws IOException {
        return new CreateLockResponse.CreateLockShardResponse(in);
    }

    @Override
    protected CreateLockResponse.CreateLockShardResponse shardOperation(CreateLockRequest.CreateLockShardRequest request, Task task) {
        // openReaderContext reports through a listener, so a future is used to turn it into a
        // blocking call on this management thread.
        PlainActionFuture<ShardSearchContextId> future = new PlainActionFuture<>();
        readerContexts.getSearchService().openReaderContext(request.shardId(), request.getKeepAlive(), future);
        // Blocks until the context is open; a failure to open it is thrown here, and then no shard
        // response is built for this shard.
        ShardSearchContextId contextId = future.actionGet();
        // The returned cache is discarded: the call is made only so that the cache is set up on
        // the new reader context before any step reads it.
        if (request.isInitPointInTimeCache()) {
            PitCacheAccessor.getPitContextCache(readerContexts.getReaderContext(contextId));
        }
        // The local node id is recorded because a reader context lives only in the SearchService
        // of the node that opened it.
        return new CreateLockResponse.CreateLockShardResponse(clusterService.localNode().getId(), request.shardId(), contextId);
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState, CreateLockRequest request, String[] concreteIndices) {
        // The request's preference chooses the shard copies, so a preference can make sure the
        // same copies are locked and then searched.
        return GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, request.getPreference());
    }
}
