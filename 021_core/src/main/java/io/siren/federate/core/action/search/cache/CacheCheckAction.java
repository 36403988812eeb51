/*
 * Runs a broadcast check of whether the query cache already holds an entry for a search, on
 * exactly the shard copies recorded in the request's search lock. Routing turns the locked shard
 * numbers into a "_shards:" preference, resolves shard iterators, and narrows each one to the
 * single copy on the node the lock names. If the number of matched copies differs from the number
 * of locked shards, no shard is targeted. On each shard the index's query cache is asked for the
 * entry, and buildResponse merges the per-shard answers with the broadcast counts.
 */
package io.siren.federate.core.action.search.cache;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.cache.check.CacheCheckResponse;
import io.siren.federate.core.search.routing.GroupShardsResolver;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.SirenQueryCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.core.common.broadcast.FederateBroadcastAction;

public class CacheCheckAction
    extends FederateBroadcastAction<SearchCacheRequest, CacheCheckResponse, SearchCacheRequest.ShardRequest, CacheCheckResponse.CacheCheckShardResponse> {

    /**
     * indicesService locates the shard's index on this node, cacheService gives the query cache
     * for that index's settings, and searchService is handed to the cache check.
     */
    private final IndicesService indicesService;
    private final IndicesCacheService cacheService;
    private final SearchService searchService;

    @Inject
    public CacheCheckAction(
        final ClusterService clusterService,
        final TransportService transportService,
        final ActionFilters actionFilters,
        final IndexNameExpressionResolver indexNameExpressionResolver,
        final IndicesService indicesService,
        final IndicesCacheService indicesCacheService,
        final SearchService searchService) {
        // Shard operations run on the "management" thread pool, and the request is subject to
        // cluster blocks at READ level.
        super(
            "cluster:internal/federate/indices/cache/check",
            clusterService,
            transportService,
            actionFilters,
            indexNameExpressionResolver,
            SearchCacheRequest::new,
            SearchCacheRequest.ShardRequest::new,
            transportService.getThreadPool().executor("management"),
            ClusterBlockLevel.READ);
        this.searchService = searchService;
        this.indicesService = indicesService;
        this.cacheService = indicesCacheService;
    }

    @Override
    protected CacheCheckResponse buildResponse(final List<CacheCheckResponse.CacheCheckShardResponse> shardResponses, final int totalShards,
            final int successfulShards, final int failedShards, final int skippedShards,
            final List<DefaultShardOperationFailedException> shardFailures) {
        // The counts come from the broadcast framework; the shard responses are attached
        // afterwards so the result carries each shard's cache answer.
        CacheCheckResponse rsp = new CacheCheckResponse(totalShards, successfulShards, failedShards, skippedShards, shardFailures);
        rsp.addShardResponses(shardResponses);
        return rsp;
    }

    protected SearchCacheRequest.ShardRequest buildShardRequest(
        final int numShards,
        final ShardRouting shard,
        final SearchCacheRequest request) {
        // The shard count argument is not used; each shard request carries only its routing and
        // the parent request.
        return new SearchCacheRequest.ShardRequest(shard, request);
    }

    protected CacheCheckResponse.CacheCheckShardResponse readShardResult(final StreamInput in) throws IOException {
        return new CacheCheckResponse.CacheCheckShardResponse(in);
    }

    /**
     * Example: a lock on shard 0 of index X on node A and shard 2 of X on node B gives the
     * preference "_shards:0,2". Shard 0 is kept only with its copy on A, shard 2 only with its
     * copy on B, and the result has two single-copy iterators.
     */
    protected GroupShardsIterator routeCacheShards(
        final ClusterState clusterState,
        final SearchCacheRequest request,
        final String[] concreteIndices) {
        // shardToNode maps each locked shard to the node the lock was taken on; matching uses the
        // full ShardId, so equal shard numbers in different indices stay apart.
        final List<SearchLock.LockedShard> shards = request.getSearchLock().lockedShards();
        final Map<ShardId, String> shardToNode = new HashMap<>();
        final StringBuilder preference = new StringBuilder();
        preference.append("_shards:");
        for(final SearchLock.LockedShard shard : shards) {
            shardToNode.put(shard.shardId(), shard.nodeId());
            preference.append(shard.shardNumber()).append(',');
        }
        // Removes the comma left after the last shard number.
        preference.deleteCharAt(preference.length()-1);
        GroupShardsIterator<ShardIterator> shardIterators = GroupShardsResolver
                .resolve(clusterService, clusterState, concreteIndices, preference.toString());
        final List<ShardIterator> shardsList = new ArrayList<>(shardIterators.size());
        for(final ShardIterator shardIterator : shardIterators) {
            // nodeId is looked up by the full ShardId, so a resolved shard is kept only when the
            // lock holds that exact index and shard.
            final String nodeId = shardToNode.get(shardIterator.shardId());
            // A resolved shard outside the lock, such as the same shard number in another index,
            // is skipped.
            if(nodeId == null) {
                continue;
            }
            ShardRouting shardRouting;
            // Copies are walked until the one on the locked node is found; if no copy is on that
            // node, nothing is added for this shard and the size check below catches it.
            while(null != (shardRouting = shardIterator.nextOrNull())) {
                if(nodeId.equals(shardRouting.currentNodeId())) {
                    shardsList.add(new PlainShardIterator(shardIterator.shardId(), Collections.singletonList(shardRouting)));
                    break;
                }
            }
            // Rewinds the iterator so the resolved group can still be walked from the start after
            // the scan.
            shardIterator.reset();
        }
        // A shard whose locked node no longer holds a copy makes the counts differ; the empty
        // group then gives a response with zero totals rather than a check on the wrong copy.
        if (shardsList.size() != shards.size()) {
            return new GroupShardsIterator(Collections.emptyList());
        }
        return new GroupShardsIterator(shardsList);
    }

    /**
     * Runs on the node that holds the shard; indexServiceSafe throws when the index is not
     * allocated here, and that failure is counted against the shard.
     */
    protected CacheCheckResponse.CacheCheckShardResponse checkShardCache(
        final SearchCacheRequest.ShardRequest request,
        final Task task) throws IOException {
        DiscoveryNode node = clusterService.localNode();
        IndexService indexService = indicesService.indexServiceSafe(request.shardId().getIndex());
        SirenQueryCache.CacheEntryPresent hasKey = cacheService
                .getQueryCache(indexService.getIndexSettings())
                .checkCache(request, searchService, clusterService);
        // The local node is reported so the caller can tell which copy gave the answer.
        return new CacheCheckResponse.CacheCheckShardResponse(node, request.shardId(), hasKey);
    }
    // Overrides delegating to the typed implementations above.
    @Override
    protected GroupShardsIterator<ShardIterator> shards(
        final ClusterState state,
        final SearchCacheRequest request,
        final String[] ss) {
        return routeCacheShards(state, request, ss);
    }

    @Override
    protected CacheCheckResponse.CacheCheckShardResponse shardOperation(final SearchCacheRequest.ShardRequest request, final Task task)
            throws IOException {
        return checkShardCache(request, task);
    }

    @Override
    protected CacheCheckResponse.CacheCheckShardResponse readShardResponse(final StreamInput input) throws IOException {
        // Deserialises a shard response received from another node, in the form
        // CacheCheckShardResponse writes.
        return readShardResult(input);
    }

    @Override
    protected SearchCacheRequest.ShardRequest newShardRequest(int i, ShardRouting routing, SearchCacheRequest request) {
        // The shard index i is passed on but is not used when the shard request is built.
        return buildShardRequest(i, routing, request);
    }
}
