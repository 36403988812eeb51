package io.siren.federate.core.index;

/**
 * What a shard keeps in its search context for one cache key. EMPTY is returned for a key that
 * has no entry.
 */
public class ShardCacheEntry {

    public static final ShardCacheEntry EMPTY = new ShardCacheEntry();
}
