package io.siren.federate.core.search;

import java.util.List;

import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.index.shard.ShardId;

/**
 * Specialization of {@link PlainShardIterator} which also holds the cluster alias and the original indices
 * associated to the shard.
 */
public final class ClusterShardIterator extends PlainShardIterator {
    private final OriginalIndices originalIndices;
    private String clusterAlias;
    /**
     * Once set, this flag stays true. Nothing in this class clears it.
     */
    private boolean resetRequested = false;

    public ClusterShardIterator(String clusterAlias, ShardId shardId, List<ShardRouting> shards, OriginalIndices originalIndices) {
        super(shardId, shards);
        this.originalIndices = originalIndices;
        this.clusterAlias = clusterAlias;
    }

    /**
     * Returns the {@link OriginalIndices} for this group.
     */
    public OriginalIndices getOriginalIndices() {
        return originalIndices;
    }

    public String getClusterAlias() {
        return clusterAlias;
    }

    /**
     * Rewinds to the first shard copy and records that a reset was asked for.
     */
    void resetIterator() {
        reset();
        resetRequested = true;
    }

    boolean isResetRequested() {
        return resetRequested;
    }

}
