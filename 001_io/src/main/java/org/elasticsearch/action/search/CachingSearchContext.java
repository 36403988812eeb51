/*
 * Extends the search execution context with shard caches keyed by CacheKey, plus subclass-supplied
 * staging, query cache and optional FederateQuery. Put and get both go through the subclass's
 * getShardCaches map.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.index.ShardCache;
import io.siren.federate.core.index.query.FederateQuery;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Optional;

import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * Custom implementation of a search context that adds more cached data
 */
public abstract class CachingSearchContext extends SearchExecutionContext implements ShardCacheHolder {
  public CachingSearchContext(SearchExecutionContext source) {
    super(source);
  }

  public abstract DataStagingService getStaging();

  public abstract QueryCache getQueryCache();

  public abstract Optional<FederateQuery> getFederateQuery();

  @Override
  public void putShardCache(CacheKey key, ShardCache shardCache) {
    getShardCaches().put(key, shardCache);
  }

  @Override
  public ShardCache getShardCache(CacheKey key) {
    // A missing key yields ShardCache.EMPTY instead of null, so callers need no null check.
    return getShardCaches().getOrDefault(key, ShardCache.EMPTY);
  }
}
