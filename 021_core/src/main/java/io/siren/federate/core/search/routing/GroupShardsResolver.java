package io.siren.federate.core.search.routing;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.service.ClusterService;

/**
 * Resolves the shard copies a search on the given indices goes to, one iterator per shard.
 */
public final class GroupShardsResolver {

    private GroupShardsResolver() {
    }

    /**
     * The copies are chosen by the search preference, or by adaptive replica selection when it is
     * null.
     */
    public static GroupShardsIterator<ShardIterator> resolve(ClusterService clusterService, ClusterState clusterState,
                                                             String[] concreteIndices, String preference) {
        return clusterService.operationRouting().searchShards(clusterState, concreteIndices, null, preference);
    }
}
