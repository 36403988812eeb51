/*
 * Extends a search execution context built from a source context with staging, query-cache and
 * cached-query lookups. It implements the single-entry cache calls on the map that getCaches
 * returns.
 */
package io.siren.federate.core.searchcontext;

import io.siren.federate.core.index.ShardCacheEntry;
import io.siren.federate.core.index.query.CachedQuery;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Optional;

import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;

public abstract class ShardCachingContext extends SearchExecutionContext implements ShardCache {
    public ShardCachingContext(SearchExecutionContext source){
        super(source);
    }

    public abstract DataStagingService getStagingArea();
    public abstract QueryCache getQueryCache();

    public abstract Optional<CachedQuery> findQuery();

    @Override
    public void putCache(CacheKey cacheKey, ShardCacheEntry shardCache) {
        // Replaces any entry already stored under the same key.
        getCaches().put(cacheKey, shardCache);
    }

    @Override
    public ShardCacheEntry getCache(CacheKey cacheKey){
        // A missing key yields ShardCacheEntry.EMPTY instead of null.
        return getCaches().getOrDefault(cacheKey, ShardCacheEntry.EMPTY);
    }
}
