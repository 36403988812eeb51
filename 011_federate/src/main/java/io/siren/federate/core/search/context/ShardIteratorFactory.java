/*
 * Turns locked shards into a group of shard iterators with one routing each, pinned to the node
 * that holds the lock. The group keeps the iteration order of the given collection.
 */
package io.siren.federate.core.search.context;

import io.siren.federate.core.action.search.lock.SearchLock;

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

public class ShardIteratorFactory {
  private ShardIteratorFactory() {}

  public static GroupShardsIterator<ShardIterator> createShardIterators(
      Collection<SearchLock.LockedShard> contextShards) {
    List<ShardIterator> shards = new ArrayList<>(contextShards.size());
    // The recovery source and unassigned info are shared by every routing; they are needed to
    // build an unassigned primary routing.
    RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
    UnassignedInfo unassignedInfo =
        new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED, "placeholder for the context shard");
    for (SearchLock.LockedShard searchShardTarget : contextShards) {
      ShardId shardId = searchShardTarget.shardId();
      ShardRouting shardRouting = ShardRouting.newUnassigned(
          shardId, true, recoverySource, unassignedInfo, ShardRouting.Role.DEFAULT);
      // A routing must be unassigned before initialize can move it to the lock holder's node. The
      // allocation id is a fixed string, and an expected size of -1 marks the size as unknown.
      shardRouting = shardRouting.initialize(searchShardTarget.nodeId(), "allocation ID", -1L);
      shards.add(new PlainShardIterator(shardId, Collections.singletonList(shardRouting)));
    }
    return new GroupShardsIterator(shards);
  }
}
