/*
 * Converts between a collection of shard targets, each a node id with a shard id, and the group
 * shard iterator that the search code expects. Each target becomes a routing placed on the
 * target's node, and toShardTargets reads the node and shard ids back, so a round trip keeps every
 * target.
 */
package org.elasticsearch.action.search;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.search.shard.ShardTargets.ShardTarget;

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

public class ShardIteratorUtils {

    private ShardIteratorUtils() {

    }

    public static GroupShardsIterator<ShardIterator> toGroupShardsIterator(Collection<ShardTarget> contextShards) {
        // one iterator per context shard, with a single routing on the target's node
        List<ShardIterator> shards = new ArrayList<>();

        // One recovery source and one unassigned info object serve every routing built below.
        RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
        UnassignedInfo unassignedInfo = new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED, "placeholder for the context shard");

        for(ShardTarget searchShardTarget : contextShards) {
            ShardId shardId = searchShardTarget.getShardId();
            // Each routing is created as an unassigned primary and then initialized on the
            // target's node, so currentNodeId returns that node; the expected shard size is left
            // unknown.
            ShardRouting shardRouting = ShardRouting.newUnassigned(shardId, true, recoverySource, unassignedInfo);
            shardRouting = shardRouting.initialize(searchShardTarget.getNodeId(), null, ShardRouting.UNAVAILABLE_EXPECTED_SHARD_SIZE);
            shards.add(new PlainShardIterator(shardId, Collections.singletonList(shardRouting)));
        }

        return new GroupShardsIterator<>(shards);
    }

    @VisibleForTesting
    public static List<ShardTarget> toShardTargets(GroupShardsIterator<ShardIterator> groupShardsIterator) {
        List<ShardTarget> shards = new ArrayList<>();
        for(ShardIterator shardIterator : groupShardsIterator) {
            for (ShardRouting shardRouting : shardIterator) {
                shards.add(new ShardTarget(shardRouting.currentNodeId(), shardRouting.shardId()));
            }
        }

        return shards;
    }


}
