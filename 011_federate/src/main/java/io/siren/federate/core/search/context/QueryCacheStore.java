package io.siren.federate.core.search.context;

import java.util.Map;

import org.apache.lucene.search.Query;

import io.siren.federate.core.index.ShardCache;

/**
 * Keeps one ShardCache per Lucene query, matched by query equality.
 */
public interface QueryCacheStore {

  public Map<Query, ShardCache> getCacheMap();

  public void putShardCache(Query query, ShardCache shardCache);

  public ShardCache getShardCache(Query query);
}
