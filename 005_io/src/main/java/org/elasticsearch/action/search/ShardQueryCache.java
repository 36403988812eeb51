/*
 * Exposes a query-keyed map of shard caches, and put and get operate on that map.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.index.QueryShardCache;

import java.util.Map;

import org.apache.lucene.search.Query;

/**
 * Shard-level caches, keyed by query.
 */
public interface ShardQueryCache {
  Map<Query, QueryShardCache> getCachedShards();

  void putShardCache(Query key, QueryShardCache cachedShard);

  QueryShardCache getShardCache(Query key);
}
