/*
 * Keyed store of shard cache entries, giving access to the whole map and to single entries by key.
 */
package io.siren.federate.core.searchcontext;

import io.siren.federate.core.index.ShardCacheEntry;

import java.util.Map;

import io.siren.federate.core.io.cache.CacheKey;

public interface ShardCache {
    Map<CacheKey, ShardCacheEntry> getCaches ();

    void putCache(CacheKey cacheKey, ShardCacheEntry shardCache);

    ShardCacheEntry getCache(CacheKey cacheKey);
}
