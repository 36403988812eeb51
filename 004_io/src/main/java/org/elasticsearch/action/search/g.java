package org.elasticsearch.action.search;

@FunctionalInterface
public interface g {
    /**
     * Hash that identifies the shard when reading staged tuples.
     */
    int getShardHash();
}
