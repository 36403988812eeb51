/*
 * Runs a cache key check as a broadcast across the shard copies named in the request's
 * shard-to-context map, then merges the per-shard answers. shards picks, for each listed shard,
 * the single copy on the node recorded for it. The framework builds one shard request per copy
 * through newShardRequest, and shardOperation asks that index's query cache on the node whether
 * the key is present. newResponse sorts the per-shard slots into skipped, failed and successful
 * counts and attaches the successful answers to a CacheCheckResponse. READ-level blocks on the
 * cluster or on the target indices are reported through the two block checks.
 */
package io.siren.federate.core.cache.check;

import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.SirenQueryCache.CacheEntryPresent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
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
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action for check cache entries
 *
 */
public class TransportCacheCheckAction extends TransportBroadcastAction<CacheCheckRequest, CacheCheckResponse,
        CacheCheckRequest.CacheCheckShardRequest, CacheCheckResponse.CacheCheckShardResponse> {

  /**
   * Used here only to be handed to hasKey in shardOperation.
   */
  private final org.elasticsearch.search.c searchJoinService;
  private final IndicesService indicesService;
  private final IndicesCacheService indicesCacheService;

  @Inject
  public TransportCacheCheckAction(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters,
                                   IndexNameExpressionResolver indexNameExpressionResolver, IndicesService indicesService,
                                   IndicesCacheService indicesCacheService, org.elasticsearch.search.c searchJoinService) {
    // Registers the deserializers for the broadcast request and the per-shard request, and runs
    // shard work on the MANAGEMENT thread pool.
    super(CacheCheckAction.NAME, clusterService, transportService, actionFilters, indexNameExpressionResolver,
            CacheCheckRequest::new, CacheCheckRequest.CacheCheckShardRequest::new, ThreadPool.Names.MANAGEMENT);
    this.searchJoinService = searchJoinService;
    this.indicesService = indicesService;
    this.indicesCacheService = indicesCacheService;
  }

  @Override
  protected CacheCheckResponse newResponse(CacheCheckRequest request, AtomicReferenceArray shardsResponses,
                                           ClusterState clusterState) {
    int successfulShards = 0;
    int failedShards = 0;
    int skippedShards = 0;
    List<CacheCheckResponse.CacheCheckShardResponse> shardResponses = new ArrayList<>();
    List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
    // Each slot holds one shard's outcome: null counts as skipped, a
    // BroadcastShardOperationFailedException as failed, and anything else as a successful
    // CacheCheckShardResponse. The total is the array length, and each slot raises exactly one
    // count, so the three counts always add up to it.
    for (int i = 0; i < shardsResponses.length(); i++) {
      Object shardResponse = shardsResponses.get(i);
      if (shardResponse == null) {
        skippedShards++;
      } else if (shardResponse instanceof BroadcastShardOperationFailedException) {
        failedShards++;
        shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
      } else {
        successfulShards++;
        shardResponses.add((CacheCheckResponse.CacheCheckShardResponse) shardResponse);
      }
    }
    CacheCheckResponse rsp = new CacheCheckResponse(shardsResponses.length(), successfulShards, failedShards,
            skippedShards, shardFailures);
    // Shard answers are added after construction because the constructor takes only counts and
    // failures.
    rsp.addShardResponses(shardResponses);
    return rsp;
  }

  @Override
  protected CacheCheckRequest.CacheCheckShardRequest newShardRequest(int numShards, ShardRouting shard, CacheCheckRequest request) {
    return new CacheCheckRequest.CacheCheckShardRequest(shard, request);
  }

  @Override
  protected CacheCheckResponse.CacheCheckShardResponse newShardResponse() {
    return new CacheCheckResponse.CacheCheckShardResponse();
  }

  @Override
  protected GroupShardsIterator shards(ClusterState clusterState, CacheCheckRequest request, String[] concreteIndices) {
    // The map's keys are the shard targets to check. validate rejects an empty map, so the loop
    // below writes at least one comma for deleteCharAt to remove.
    Collection<SearchShardTarget> shards = request.getContextIds().keySet();
    // Keyed by ShardId, which includes the index, so two targets with the same ShardId keep only
    // the last node. That leaves fewer entries than targets, and the size check below then returns
    // an empty group.
    Map<ShardId, String> shardToNode = new HashMap<>();
    for (SearchShardTarget shard : shards) {
      shardToNode.put(shard.getShardId(), shard.getNodeId());
    }
    // The preference lists shard numbers only, so routing covers those numbers in every concrete
    // index. For example, targets index a shard 0 and index b shard 2 give "_shards:0,2" and
    // iterators for a[0], a[2], b[0] and b[2], of which only a[0] and b[2] are in the map.
    StringBuilder preference = new StringBuilder();
    preference.append("_shards:");
    for (SearchShardTarget shard : shards) {
      preference.append(shard.getShardId().id()).append(',');
    }
    preference.deleteCharAt(preference.length() - 1);
    GroupShardsIterator<ShardIterator> shardIterators = clusterService.operationRouting().searchShards(clusterState,
            concreteIndices, null, preference.toString());
    List<ShardIterator> shardsList = new ArrayList<>(shardIterators.size());
    for (ShardIterator shardIterator : shardIterators) {
      String nodeId = shardToNode.get(shardIterator.shardId());
      // A routed shard absent from the map, such as the same shard number in another index, is
      // skipped.
      if (nodeId == null) {
        continue;
      }
      ShardRouting shardRouting;
      // Walks the copies of the shard and keeps only the one on the node recorded for its context,
      // wrapped as a one-copy iterator so no other copy can be tried.
      while ((shardRouting = shardIterator.nextOrNull()) != null) {
        if (nodeId.equals(shardRouting.currentNodeId())) {
          shardsList.add(new PlainShardIterator(shardIterator.shardId(), Collections.singletonList(shardRouting)));
          break;
        }
      }
      // Returns the iterator to its start after the loop above has partly or fully consumed it.
      shardIterator.reset();
    }
    // If any target's node no longer holds a copy, or two targets collapsed into one map entry,
    // the result is an empty group, so no shard request is sent.
    if (shardsList.size() != shards.size()) {
      return new GroupShardsIterator(Collections.emptyList());
    }
    return new GroupShardsIterator(shardsList);
  }

  @Override
  protected ClusterBlockException checkGlobalBlock(ClusterState state, CacheCheckRequest request) {
    // A cluster-wide READ block rejects the check.
    return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
  }

  @Override
  protected ClusterBlockException checkRequestBlock(ClusterState state, CacheCheckRequest request, String[] concreteIndices) {
    // A READ block on any of the concrete indices rejects the check as well.
    return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
  }

  @Override
  protected CacheCheckResponse.CacheCheckShardResponse shardOperation(CacheCheckRequest.CacheCheckShardRequest request, Task task)
          throws IOException {
    // Runs on the node holding the chosen copy, and the local node is reported back so each answer
    // shows where it came from.
    DiscoveryNode node = clusterService.localNode();
    IndexService indexService = indicesService.indexServiceSafe(request.shardId().getIndex());
    // The cache is picked from the index's settings, and hasKey receives the whole shard request,
    // which carries the cache key and this shard's context id.
    CacheEntryPresent hasKey = indicesCacheService.getQueryCache(indexService.getIndexSettings()).hasKey(request, searchJoinService);
    return new CacheCheckResponse.CacheCheckShardResponse(node, request.shardId(), hasKey);
  }
}
