/*
 * Coordinates the prefilter broadcast. shards resolves the shard copies to ask, and
 * newShardRequest builds one request per shard. shardOperation runs the search service's can-match
 * check on the search executor of the node holding the shard, and newResponse folds the answers
 * into the set of indices to keep. An index is kept when at least one of its shards can match, or
 * when one failed with a known shard id. A read block on the cluster or on the indices stops the
 * request.
 */
package io.siren.federate.core.action.prefilter;

import io.siren.federate.core.search.routing.GroupShardsResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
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
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs the can-match phase of the search request on every shard of the indices, and answers with
 * the indices that have at least one shard whose documents the query can match. A shard that
 * fails keeps its index, since it cannot be ruled out.
 */
public class TransportPrefilterAction
        extends TransportBroadcastAction<PrefilterRequest, PrefilterResponse, PrefilterRequest.ShardRequest, PrefilterResponse.ShardResponse> {

    private final SearchService searchService;

    @Inject
    public TransportPrefilterAction(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters,
                                    IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService) {
        // Shard operations run on the search executor, since each one evaluates the query against
        // a shard.
        super(PrefilterAction.NAME, clusterService, transportService, actionFilters, indexNameExpressionResolver,
                PrefilterRequest::new, PrefilterRequest.ShardRequest::new,
                transportService.getThreadPool().executor(ThreadPool.Names.SEARCH));
        this.searchService = searchService;
    }

    @Override
    protected PrefilterResponse newResponse(PrefilterRequest request, AtomicReferenceArray<?> shardsResponses, ClusterState clusterState) {
        int successfulShards = 0;
        int failedShards = 0;
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        // Keeps each index once, in the order its first keeping shard appears. Example: index a
        // answers false then true and is kept, index b answers false twice and is dropped, and
        // index c has a failed shard and is kept, giving a then c.
        Set<String> indices = new LinkedHashSet<>();
        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);
            // A failure counts against the shard totals but keeps its index, since the shard could
            // not rule it out; without a shard id there is no index to keep.
            if (shardResponse instanceof BroadcastShardOperationFailedException failure) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException(failure));
                if (failure.getShardId() != null) {
                    indices.add(failure.getShardId().getIndexName());
                }
            } else if (shardResponse instanceof PrefilterResponse.ShardResponse response) {
                successfulShards++;
                if (response.canMatch()) {
                    indices.add(response.getShardId().getIndexName());
                }
            }
        }
        return new PrefilterResponse(indices, shardsResponses.length(), successfulShards, failedShards, shardFailures);
    }

    @Override
    protected PrefilterRequest.ShardRequest newShardRequest(int numShards, ShardRouting shard, PrefilterRequest request) {
        return new PrefilterRequest.ShardRequest(shard.shardId(), request);
    }

    @Override
    protected PrefilterResponse.ShardResponse readShardResponse(StreamInput in) throws IOException {
        return new PrefilterResponse.ShardResponse(in);
    }

    @Override
    protected PrefilterResponse.ShardResponse shardOperation(PrefilterRequest.ShardRequest request, Task task) throws IOException {
        ClusterState state = clusterService.state();
        // Builds the alias filter for this shard's index from the search request's expressions,
        // resolved against the current cluster state, so a filtered alias narrows what the
        // can-match check sees.
        AliasFilter aliasFilter = searchService.buildAliasFilter(state, request.shardId().getIndexName(),
                indexNameExpressionResolver.resolveExpressions(state, request.getSearchRequest().indices()));
        // A negative start time falls back to this node's clock, so shards on different nodes may
        // evaluate time-based queries at slightly different instants. A start time that is set
        // gives every shard the same now.
        long nowInMillis = request.getStartTimeMillis() < 0 ? System.currentTimeMillis() : request.getStartTimeMillis();
        ShardSearchRequest shardSearchRequest = new ShardSearchRequest(request.shardId(), nowInMillis, aliasFilter);
        // Only the source of the search request is carried into the shard search request.
        shardSearchRequest.source(request.getSearchRequest().source());
        return new PrefilterResponse.ShardResponse(request.shardId(), searchService.canMatch(shardSearchRequest).canMatch());
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState, PrefilterRequest request, String[] concreteIndices) {
        // Passes the search request's preference on to the resolver that picks the shard copies.
        return GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, request.getSearchRequest().preference());
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, PrefilterRequest request) {
        // Either block check returning an exception stops the broadcast before any shard is asked.
        return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
    }

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, PrefilterRequest request, String[] concreteIndices) {
        return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
    }
}
