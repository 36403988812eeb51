/*
 * Builds the grouped shard iterators a search fans out over. One path asks the cluster's operation
 * routing for the shards of the given indices and preference. It then drops every copy whose node
 * is unknown or not accepted by FederateNodes.isFederateNode, logging a warning for each. The
 * other path makes one single-copy iterator per locked context shard, pinned to the node recorded
 * in the lock, without reading the cluster state.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.action.search.lock.SearchLocks.SearchLockShard;
import io.siren.federate.core.nodes.FederateNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.RecoverySource;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.UnassignedInfo;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.index.shard.ShardId;

/**
 * Helper class to work with shard iterators
 */
public class ShardIteratorUtils {
    private static final Logger logger = LogManager.getLogger(ShardIteratorUtils.class);

    private ShardIteratorUtils() {
    }

    /**
     * Each SearchLockShard becomes a primary routing that starts unassigned with a placeholder
     * reason and is then set to initializing on the lock's node id, so its iterator points at that
     * node. Input order is kept, and an empty collection gives an empty group.
     */
    public static GroupShardsIterator<ShardIterator> buildContextShardsIterator(Collection<SearchLockShard> contextShards) {
        final List<ShardIterator> shards = new ArrayList<>(contextShards.size());
        // Create the recovery source of the unassigned shard
        final RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
        final UnassignedInfo unassignedInfo = new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED,
                "placeholder for the context shard");
        for (SearchLockShard searchShardTarget : contextShards) {
            final ShardId shardId = searchShardTarget.toShardId();
            final String nodeId = searchShardTarget.getNodeId();
            // create the shard as unassigned, then initialize it on the context shard's node
            ShardRouting shardRouting = ShardRouting.newUnassigned(shardId, true, recoverySource, unassignedInfo, ShardRouting.Role.DEFAULT);
            // The allocation id passed here is a fixed label, and -1 is given as the expected
            // shard size.
            shardRouting = shardRouting.initialize(nodeId, "allocation ID", -1L);
            shards.add(new PlainShardIterator(shardId, Collections.singletonList(shardRouting)));
        }
        return new GroupShardsIterator<>(shards);
    }

    /**
     * Resolves the search shards of the given indices and keeps only those on Federate nodes.
     *
     * @param clusterService - we need global "operation routing"
     * @param clusterState   the cluster state to use
     * @param concreteIndices list of index names
     * @param preference     the shard routing preference
     */
    public static GroupShardsIterator<ShardIterator> searchShardsIterator(ClusterService clusterService, ClusterState clusterState, String[] concreteIndices, String preference) {
        // A null routing map means shards are chosen by index and preference alone, with no custom
        // routing values.
        GroupShardsIterator<ShardIterator> ret = clusterService.operationRouting().searchShards(clusterState, concreteIndices, null, preference);
        return filterFederateShards(clusterState, ret);
    }

    /**
     * Our target is to filter out shards that do not reside on federate nodes
     */
    private static GroupShardsIterator<ShardIterator> filterFederateShards(ClusterState clusterState, GroupShardsIterator<ShardIterator> ret) {
        // LinkedHashMap keeps shard ids in the order routing returned them, so the rebuilt group
        // keeps that order.
        Map<ShardId, ArrayList<ShardRouting>> filtered = new LinkedHashMap<>(ret.size());
        for (ShardIterator shard : ret) {
            for (ShardRouting shardRouting : shard) {
                String nodeId = shardRouting.currentNodeId();
                DiscoveryNode node = clusterState.getNodes().get(nodeId);
                ShardId shardId = shardRouting.shardId();
                if (node == null) {
                    logger.warn("Shard '{}' belongs to node '{}' that is unknown", shardId, nodeId);
                } else if (!FederateNodes.isFederateNode(node)) {
                    logger.warn("Shard '{}' belongs to a node '{}' without Federate and it will be silently ignored",
                            shardId, nodeId);
                } else {
                    // Copies of one shard id collect into a single list sized to the copy count of
                    // their source iterator. Example: a primary on an accepted node and a replica
                    // on a rejected one leave a one-element list.
                    if (!filtered.containsKey(shardId)) {
                        filtered.put(shardId, new ArrayList<>(shard.size()));
                    }
                    filtered.get(shardId).add(shardRouting);
                }
            }
        }

        // A shard id whose copies were all rejected has no map entry, so it is left out instead of
        // appearing as an empty iterator.
        List<ShardIterator> shards = new ArrayList<>(filtered.size());
        filtered.forEach((shardId, shardList) -> shards.add(new PlainShardIterator(shardId, shardList)));
        return new GroupShardsIterator<>(shards);
    }
}
