/*
 * Converts between shard targets that hold open search contexts and the shard iterators a search
 * phase walks. toShardIterators pins each target to its node with a single placeholder routing.
 * toSearchShardTargets turns every routing of every iterator back into a target.
 */
package io.siren.federate.core.search;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.RecoverySource;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.UnassignedInfo;
import org.elasticsearch.search.SearchShardTarget;

public class ShardIteratorUtils {

    private ShardIteratorUtils() {
    }

    public static GroupShardsIterator<ShardIterator> toShardIterators(Collection<SearchShardTarget> contextShards) {
        List<ShardIterator> shards = new ArrayList<>();
        RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
        // One recovery source and one unassigned reason are shared by all placeholder routings in
        // the loop, since neither carries per-shard data.
        UnassignedInfo unassignedInfo = new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED, "placeholder for the context shard");
        for (SearchShardTarget searchShardTarget : contextShards) {
            // A placeholder routing, initialized on the node that holds the context shard
            ShardRouting shardRouting = ShardRouting.newUnassigned(searchShardTarget.getShardId(), true,
                    recoverySource, unassignedInfo, ShardRouting.Role.DEFAULT);
            // Initializing on the target's node gives the routing a current node id. The query
            // phase reads that id to choose the connection.
            shardRouting = shardRouting.initialize(searchShardTarget.getNodeId(), null, ShardRouting.UNAVAILABLE_EXPECTED_SHARD_SIZE);
            // Each iterator holds exactly one routing, so there is no other copy to fall back to.
            // The iterator keeps the target's cluster alias but no original indices.
            ClusterShardIterator iterator = new ClusterShardIterator(searchShardTarget.getClusterAlias(), searchShardTarget.getShardId(), Collections.singletonList(shardRouting), OriginalIndices.NONE);
            shards.add(iterator);
        }
        return new GroupShardsIterator<>(shards);
    }

    @VisibleForTesting
    public static Collection<SearchShardTarget> toSearchShardTargets(GroupShardsIterator<ShardIterator> groupShardsIterator) {
        List<SearchShardTarget> shards = new ArrayList<>();
        for (ShardIterator shardIterator : groupShardsIterator) {
            for(ShardRouting shardRouting : shardIterator) {
                // The cluster alias is not kept. A target (node n1, shard [logs][0], alias remote)
                // passed through toShardIterators comes back here as (n1, [logs][0], null).
                shards.add(new SearchShardTarget(shardRouting.currentNodeId(), shardRouting.shardId(), null));
            }
        }
        return shards;
    }
}
