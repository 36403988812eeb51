package io.siren.federate.core.search.context;

import java.util.Map;

import org.apache.lucene.search.Query;

import io.siren.federate.core.index.ShardQueryCache;

/**
 * Keeps one ShardQueryCache per Lucene query, matched by query equality.
 */
public interface QueryCacheStore {

  public Map<Query, ShardQueryCache> getCacheMap();

  public void putShardCache(Query query, ShardQueryCache shardCache);

  public ShardQueryCache getShardCache(Query query);
}
