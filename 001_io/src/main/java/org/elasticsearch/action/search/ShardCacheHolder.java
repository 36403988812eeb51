/*
 * Declares access to shard caches keyed by CacheKey: the whole map plus single-entry put and get.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.index.ShardCache;
import io.siren.federate.core.io.cache.CacheKey;

import java.util.Map;

/**
 * Caching support for search execution
 */
public interface ShardCacheHolder {

  Map<CacheKey, ShardCache> getShardCaches();

  void putShardCache(CacheKey key, ShardCache shardCache);

  ShardCache getShardCache(CacheKey key);
}
