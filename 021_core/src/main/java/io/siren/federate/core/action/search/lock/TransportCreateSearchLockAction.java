package io.siren.federate.core.action.search.lock;

import io.siren.federate.core.common.broadcast.FederateBroadcastAction;
import io.siren.federate.core.search.routing.GroupShardsResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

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
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Takes a search lock on the indices: every shard opens a reader context that stays open for the
 * keep alive, or until the lock is released, so that the steps of a join all search the shards at
 * the same point in time.
 */
public class TransportCreateSearchLockAction extends FederateBroadcastAction<CreateSearchLockRequest, CreateSearchLockResponse,
        CreateSearchLockRequest.CreateSearchLockShardRequest, CreateSearchLockResponse.CreateSearchLockShardResponse> {

    private final SearchService searchService;

    @Inject
    public TransportCreateSearchLockAction(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters,
                                           IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService) {
        super(CreateSearchLockAction.NAME, clusterService, transportService, actionFilters, indexNameExpressionResolver,
                CreateSearchLockRequest::new, CreateSearchLockRequest.CreateSearchLockShardRequest::new,
                transportService.getThreadPool().executor(ThreadPool.Names.MANAGEMENT), ClusterBlockLevel.READ);
        this.searchService = searchService;
    }

    @Override
    protected CreateSearchLockResponse buildResponse(List<CreateSearchLockResponse.CreateSearchLockShardResponse> shardResponses,
                                                     int totalShards, int successfulShards, int failedShards, int skippedShards,
                                                     List<DefaultShardOperationFailedException> shardFailures) {
        CreateSearchLockResponse response = new CreateSearchLockResponse(totalShards, successfulShards, failedShards, skippedShards,
                shardFailures);
        response.addShardResponses(shardResponses);
        return response;
    }

    /**
     * Adds the alias filters of the locked indices when the request asks for them.
     */
    @Override
    protected CreateSearchLockResponse newResponse(CreateSearchLockRequest request, AtomicReferenceArray<?> shardsResponses,
                                                   ClusterState clusterState) {
        CreateSearchLockResponse response = super.newResponse(request, shardsResponses, clusterState);
        if (request.isBuildAliasFilters()) {
            Set<String> resolvedExpressions = indexNameExpressionResolver.resolveExpressions(clusterState, request.indices());
            Map<String, AliasFilter> aliasFilters = new HashMap<>();
            for (String index : indexNameExpressionResolver.concreteIndexNames(clusterState, request)) {
                aliasFilters.put(index, searchService.buildAliasFilter(clusterState, index, resolvedExpressions));
            }
            response.setAliasFilters(aliasFilters);
        }
        return response;
    }

    @Override
    protected CreateSearchLockRequest.CreateSearchLockShardRequest newShardRequest(int numShards, ShardRouting shard,
                                                                                CreateSearchLockRequest request) {
        return new CreateSearchLockRequest.CreateSearchLockShardRequest(shard.shardId(), request);
    }

    @Override
    protected CreateSearchLockResponse.CreateSearchLockShardResponse readShardResponse(StreamInput in) throws IOException {
        return new CreateSearchLockResponse.CreateSearchLockShardResponse(in);
    }

    /**
     * Opens the reader context of the shard. It waits for the shard to be searchable when it is
     * search idle.
     */
    @Override
    protected CreateSearchLockResponse.CreateSearchLockShardResponse shardOperation(CreateSearchLockRequest.CreateSearchLockShardRequest request,
                                                                                 Task task) {
        PlainActionFuture<ShardSearchContextId> future = new PlainActionFuture<>();
        searchService.openReaderContext(request.shardId(), request.getKeepAlive(), future);
        return new CreateSearchLockResponse.CreateSearchLockShardResponse(clusterService.localNode().getId(), request.shardId(),
                future.actionGet());
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState, CreateSearchLockRequest request, String[] concreteIndices) {
        return GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, request.getPreference());
    }
}
