package io.siren.federate.core.index;

/**
 * Results cached for one shard, kept with the reader context they were computed on.
 */
public interface ShardCache {

    /**
     * A cache that holds nothing.
     */
    ShardCache EMPTY = () -> {
    };

    /**
     * Drops every cached result.
     */
    void clear();
}
