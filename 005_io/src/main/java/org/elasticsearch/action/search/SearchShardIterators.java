package org.elasticsearch.action.search;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.shard.ShardTargets.ShardTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.RecoverySource;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.UnassignedInfo;
import org.elasticsearch.index.shard.ShardId;

/**
 * Utility class for converting between a collection of shard targets and a group of shard iterators.
 */
public class SearchShardIterators {

  private SearchShardIterators() {
    // utility class
  }

  /**
   * Wrap each shard target in a plain shard iterator over a single routing initialized on the target's node.
   *
   * @param contextShards the shard targets to wrap
   * @return the group of shard iterators wrapping the shard targets
   */
  public static GroupShardsIterator<ShardIterator> toShardIterators(Collection<ShardTarget> contextShards) {
    List<ShardIterator> shards = new ArrayList<>();
    final RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
    // The recovery source and unassigned info only satisfy the ShardRouting factory. The routing
    // is initialized at once, and both objects are shared by all targets.
    final UnassignedInfo unassignedInfo = new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED, "placeholder for the context shard");
    for (final ShardTarget searchShardTarget : contextShards) {
      ShardId shardId = searchShardTarget.getShardId();
      // Each routing is marked as primary.
      final ShardRouting shardRouting = ShardRouting.newUnassigned(shardId, true, recoverySource, unassignedInfo);
      // Assigns the routing to the target's node with no existing allocation id and an unknown
      // expected size of -1.
      final ShardRouting routing = shardRouting.initialize(searchShardTarget.getNodeId(), null, -1);
      // A single routing per iterator means each target is searched on exactly its own node, with
      // no other copy to fall back on.
      shards.add(new PlainShardIterator(shardId, Collections.singletonList(routing)));
    }
    return new GroupShardsIterator<>(shards);
  }

  /**
   * Turn the routings of the given shard iterators back into shard targets.
   *
   * @param groupShardsIterator the iterators to pull the shard routings out of
   * @return the shard targets, one per routing
   */
  @VisibleForTesting
  public static List<ShardTarget> toContextShards(GroupShardsIterator<ShardIterator> groupShardsIterator) {
    List<ShardTarget> shards = new ArrayList<>();
    for (ShardIterator iterator : groupShardsIterator) {
      for (ShardRouting shardRouting : iterator) {
        // currentNodeId is the node set by initialize, so targets built by toShardIterators come
        // back with the same node and shard.
        shards.add(new ShardTarget(shardRouting.currentNodeId(), shardRouting.shardId()));
      }
    }
    return shards;
  }

}
