/*
 * Broadcasts a cache-presence check to an exact set of shard copies and gathers the answers. The
 * shard targets carried by the request decide routing. routeToPreferredShards turns them into a
 * "_shards:" preference, asks cluster routing for candidate copies, and keeps for each shard only
 * the copy on the node named in its target. Each chosen copy runs executeShardOperation on the
 * management pool, which asks the index's SirenQueryCache whether the entry exists.
 * aggregateResponses then folds the per-shard slots into one CacheCheckResponse, and requests are
 * refused under READ-level blocks.
 */
package io.siren.federate.core.action.cache;

import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.SirenQueryCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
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
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class CacheCheckAction extends TransportBroadcastAction<ShardRequest, CacheCheckResponse, ShardRequest.Request, CacheCheckResponse.ShardResult> {

    /**
     * Resolves the per-index query cache that answers the presence check.
     */
    private final IndicesCacheService indicesCacheService;
    private final IndicesService indicesService;
    private final SearchService searchService;

    @Inject
    public CacheCheckAction(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, IndicesService indicesService, IndicesCacheService indicesCacheService, SearchService searchService) {
        // Registers under the internal action name. ShardRequest::new and
        // ShardRequest.Request::new deserialize the top-level and per-shard requests, and shard
        // work runs on the MANAGEMENT thread pool.
        super("cluster:internal/federate/indices/cache/check", clusterService, transportService, actionFilters, indexNameExpressionResolver, ShardRequest::new, ShardRequest.Request::new, ThreadPool.Names.MANAGEMENT);
        this.searchService = searchService;
        this.indicesService = indicesService;
        this.indicesCacheService = indicesCacheService;
    }

    /**
     * Each slot of shardsResponses belongs to one routed shard. A null slot counts as skipped, a
     * BroadcastShardOperationFailedException counts as failed and is kept, and anything else
     * counts as a successful ShardResult. For three slots holding null, a failure and a result,
     * the response reports total 3, successful 1, failed 1 and skipped 1.
     */
    protected CacheCheckResponse aggregateResponses(ShardRequest request, AtomicReferenceArray shardsResponses,
                                                    ClusterState clusterState) {
        int successfulShards = 0;
        int failedShards = 0;
        int skippedShards = 0;
        List<CacheCheckResponse.ShardResult> shardResponses = new ArrayList<>();
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);

            if (shardResponse == null) {
                skippedShards++;
            } else if (shardResponse instanceof BroadcastShardOperationFailedException) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
            } else {
                successfulShards++;
                // anything that is neither missing nor a failure is a shard result
                shardResponses.add((CacheCheckResponse.ShardResult)shardResponse);
            }
        }

        // The total is the array length, so skipped shards are still part of it.
        CacheCheckResponse rsp = new CacheCheckResponse(shardsResponses.length(), successfulShards, failedShards, skippedShards, shardFailures);

        rsp.setShardResults(shardResponses);

        return rsp;
    }

    /**
     * Each per-shard request wraps the routing entry and the original request; numShards is not
     * used.
     */
    protected ShardRequest.Request createShardRequest(int numShards, ShardRouting shard, ShardRequest request) {
        return new ShardRequest.Request(shard, request);
    }

    protected CacheCheckResponse.ShardResult readShardResult(StreamInput in) throws IOException {
        return new CacheCheckResponse.ShardResult(in);
    }

    /**
     * Routes only to the shard copies named by the request's targets. With targets for shard
     * indices 0 and 3, the preference becomes "_shards:0,3", so routing yields only those shard
     * numbers across concreteIndices. Each resulting group is then reduced to the single copy on
     * the target's node.
     */
    protected GroupShardsIterator routeToPreferredShards(ClusterState clusterState, ShardRequest request, String[] concreteIndices) {

        List<ContextIds.SearchShardTarget2> shards = request.getRequest().getShardTargets();

        // Create a shard node map for later
        Map<ShardId, String> shardToNode = new HashMap<>();
        StringBuilder preference = new StringBuilder();
        preference.append("_shards:");
        for (ContextIds.SearchShardTarget2 shard : shards) {
            // The map is keyed by ShardId, so two targets on the same shard collapse into one
            // entry, and the size check below then sees fewer matches than targets.
            shardToNode.put(shard.getShardId(), shard.getNodeId());
            preference.append(shard.getShardIndex()).append(',');
        }

        // Remove the trailing comma
        preference.deleteCharAt(preference.length() - 1);

        GroupShardsIterator<ShardIterator> shardIterators = clusterService.operationRouting().searchShards(clusterState,
                concreteIndices, null, preference.toString());

        List<ShardIterator> shardsList = new ArrayList<>(shardIterators.size());

        for (ShardIterator shardIterator : shardIterators) {
            // A shard returned by routing that is missing from the targets, such as the same shard
            // number in another index, is skipped.
            String nodeId = shardToNode.get(shardIterator.shardId());
            if (nodeId == null) {
                continue;
            }
            ShardRouting shardRouting;
            // Walks the copies of this shard until one sits on the target node. If none does, the
            // shard is left out, and the size check below turns that into an empty result.
            while ((shardRouting = shardIterator.nextOrNull()) != null) {
                if (nodeId.equals(shardRouting.currentNodeId())) {
                    // Create a plain iterator that does not rotate so that only the specified shard is returned
                    shardsList.add(new PlainShardIterator(shardIterator.shardId(), Collections.singletonList(shardRouting)));
                    break;
                }
            }
            // Now reset the shard iterator so that it can be used in the next iteration
            shardIterator.reset();
        }

        // All-or-nothing: if any target could not be matched to a copy on its node, no shard is
        // contacted at all.
        if (shardsList.size() != shards.size()) {
            // could not find one of the shards
            return new GroupShardsIterator(Collections.emptyList());
        }

        return new GroupShardsIterator(shardsList);
    }



    /**
     * Rejects the request while a cluster-wide READ block is in place.
     */
    protected ClusterBlockException globalBlockException(ClusterState state, ShardRequest request) {
        return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
    }

    /**
     * Also rejects it while any resolved index carries a READ block.
     */
    protected ClusterBlockException indicesBlockException(ClusterState state, ShardRequest request, String[] concreteIndices) {
        return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
    }

    /**
     * Runs on the node holding the routed copy. indexServiceSafe fails when the index has no
     * service on this node. The presence check is delegated to the index's query cache, chosen by
     * its settings, and receives the search and cluster services. The result records this node and
     * the shard, so the caller can tell which copy answered.
     */
    protected CacheCheckResponse.ShardResult executeShardOperation(ShardRequest.Request request, Task task) throws IOException {

        DiscoveryNode node = clusterService.localNode();

        IndexService indexService = indicesService.indexServiceSafe(request.shardId().getIndex());
        SirenQueryCache.CacheEntryPresent hasKey = indicesCacheService.forIndex(indexService.getIndexSettings()).checkEntry(request, searchService, clusterService);

        return new CacheCheckResponse.ShardResult(node, request.shardId(), hasKey);
    }

    /**
     * The framework hooks below take raw broadcast types. Each one casts to this action's concrete
     * request or response class and delegates to the typed method above.
     */
    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, BroadcastRequest request, String[] ss) {
        return indicesBlockException(state, (ShardRequest) request, ss);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, BroadcastRequest request) {
        return globalBlockException(state, (ShardRequest) request);
    }

    @Override
    protected GroupShardsIterator shards(ClusterState state, BroadcastRequest request, String[] ss) {
        return routeToPreferredShards(state, (ShardRequest)request, ss);
    }

    @Override
    protected BroadcastShardResponse shardOperation(BroadcastShardRequest request, Task task) throws IOException {
        return executeShardOperation((ShardRequest.Request)request, task);
    }

    @Override
    protected BroadcastShardResponse readShardResponse(StreamInput input) throws IOException {
        return readShardResult(input);
    }

    @Override
    protected BroadcastShardRequest newShardRequest(int i, ShardRouting routing, BroadcastRequest request) {
        return createShardRequest(i, routing, (ShardRequest)request);
    }

    @Override
    protected BroadcastResponse newResponse(BroadcastRequest request, AtomicReferenceArray array, ClusterState state) {
        return aggregateResponses((ShardRequest) request, array, state);
    }

}
