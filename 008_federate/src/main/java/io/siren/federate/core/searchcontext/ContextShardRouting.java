/*
 * Turns search-lock shards into shard iterators, and filters routed search shards by node
 * capability. toShardIterators builds one single-copy iterator per lock shard, with its primary
 * routing initialized on the lock's recorded node, so the search goes to that node.
 * routeSearchShards asks the cluster's operation routing for the shards of the given indices.
 * dropUnfederatedShards then removes, in place, copies on nodes lacking Federate and any group
 * left with no copies.
 */
package io.siren.federate.core.searchcontext;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.nodes.FederateNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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

public class ContextShardRouting {
    private static final Logger LOGGER = LogManager.getLogger(ContextShardRouting.class);

    private ContextShardRouting(){}

    public static GroupShardsIterator<ShardIterator> toShardIterators(Collection<SearchLocks.SearchLockShard> contextShards) {
        List<ShardIterator> shards = new ArrayList<>(contextShards.size());
        RecoverySource recoverySource = RecoverySource.LocalShardsRecoverySource.INSTANCE;
        // One recovery source and one unassigned info are shared by every routing built below;
        // newUnassigned needs both even though each routing is initialized straight away.
        UnassignedInfo unassignedInfo = new UnassignedInfo(UnassignedInfo.Reason.INDEX_REOPENED, "placeholder for the context shard");
        for (SearchLocks.SearchLockShard searchShardTarget : contextShards) {
            ShardId shardId = searchShardTarget.toShardId();
            String nodeId = searchShardTarget.getNodeId();
            ShardRouting shardRouting = ShardRouting.newUnassigned(shardId, true,
                    recoverySource, unassignedInfo, ShardRouting.Role.DEFAULT);
            // Initializing on the lock's node gives the routing a current node ID, which decides
            // where the search is sent; -1 is passed as the expected shard size.
            shardRouting = shardRouting.initialize(nodeId, "allocation ID", -1L);
            shards.add(new PlainShardIterator(shardId, Collections.singletonList(shardRouting)));
        }
        return new GroupShardsIterator<>(shards);
    }

    // Routes the search for finding "remote" shards, with some processing of the result (dropping shards that belong to
    // nodes that do not have Federate available)
    public static GroupShardsIterator<ShardIterator> routeSearchShards(ClusterService clusterService, ClusterState clusterState, String[] concreteIndices, String preference) {
        // Routing values are null, so every shard of the indices is a candidate, limited only by
        // the preference.
        GroupShardsIterator<ShardIterator> ret = clusterService.operationRouting().searchShards(clusterState,
            concreteIndices, null, preference);
        return dropUnfederatedShards(clusterState, ret);
    }

    private static GroupShardsIterator<ShardIterator> dropUnfederatedShards(ClusterState clusterState, GroupShardsIterator<ShardIterator> ret) {
        Iterator<ShardIterator> groupIt = ret.iterator();
        while (groupIt.hasNext()) {
            ShardIterator shard = groupIt.next();
            Iterator<ShardRouting> shardIt = shard.iterator();
            while(shardIt.hasNext()) {
                ShardRouting next = shardIt.next();
                ShardId shardId = next.shardId();
                String nodeId = next.currentNodeId();
                DiscoveryNode n = clusterState.getNodes().get(nodeId);
                // A node missing from the cluster state cannot be checked, so its copy is kept and
                // only a warning is logged.
                if (n != null) {
                    if (!FederateNodes.isFederateNode(n)) {
                        LOGGER.warn("Shard '{}' belongs to a node '{}' without Federate and it will be silently ignored", shardId, nodeId);
                        shardIt.remove();
                    }
                } else
                    LOGGER.warn("Shard '{}' belongs to node '{}' that is unknown", shardId, nodeId);
            }
            // Dropping emptied groups keeps shards with no target out of the search. For example,
            // a shard with copies on Federate node A and plain node B keeps only A, while a shard
            // whose copies are all on plain nodes loses its group.
            if (shard.size() == 0)
                groupIt.remove();
        }
        return ret;

    }

}
