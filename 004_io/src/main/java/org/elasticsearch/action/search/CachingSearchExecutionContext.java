/*
 * Copies a SearchExecutionContext and adds the staging service, the shard id, the query cache to
 * use, an optional scroll cache and a per-query map of ShardCache entries. These are exposed
 * through the small Aware interfaces and ShardCacheStore. The two-argument constructor reuses the
 * source's staging service and shard id while taking a new query cache. The shard cache map
 * belongs to this context, and setShardCaches replaces its contents rather than the map itself.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.index.ShardCache;
import io.siren.federate.core.index.query.ScrollCache;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.lookup.SearchLookup;

public class CachingSearchExecutionContext extends SearchExecutionContext
        implements DataStagingServiceAware, ShardHashAware, QueryCacheAware, ShardCacheStore, ScrollCacheAware {

    private final QueryCache queryCache;
    private ScrollCache scrollCache;
    /**
     * A concurrent map so that entries can be added from several threads; keys are matched by
     * Query equality.
     */
    private final Map<Query, ShardCache> shardCaches = new ConcurrentHashMap<>();
    private final DataStagingService dataStagingService;
    private final ShardId shardId;

    public CachingSearchExecutionContext(CachingSearchExecutionContext source, QueryCache indicesQueryCache) {
        // Shares the source's staging service and shard id, while the shard cache map and scroll
        // cache start out empty.
        this(source, indicesQueryCache, source.dataStagingService, source.shardId);
    }

    public CachingSearchExecutionContext(SearchExecutionContext source,
             QueryCache indicesQueryCache,
             DataStagingService dataStagingService,
             ShardId shardId) {
        super(source);
        this.queryCache = indicesQueryCache;
        this.dataStagingService = dataStagingService;
        this.shardId = shardId;
    }

    public void setScrollCache(ScrollCache scrollCache) {
        this.scrollCache = scrollCache;
    }

    @Override
    public DataStagingService getDataStagingService() {
        return dataStagingService;
    }

    @Override
    public int getShardHash() {
        // The shard id's hash; StagedDataSearchContext passes it to the tuple lookup as a path
        // part.
        return shardId.hashCode();
    }

    @Override
    public Optional<ScrollCache> getScrollCache() {
        // Empty until setScrollCache is called.
        return Optional.ofNullable(scrollCache);
    }

    @Override
    public QueryCache getQueryCache() {
        return queryCache;
    }

    @Override
    public void putShardCache(Query query, ShardCache shardCache) {
        shardCaches.put(query, shardCache);
    }

    @Override
    public ShardCache getShardCache(Query query) {
        // A query with no entry gives ShardCache.EMPTY rather than null.
        return shardCaches.getOrDefault(query, ShardCache.EMPTY);
    }

    @Override
    public Map<Query, ShardCache> getShardCaches() {
        // Returns the live map, not a copy, so callers see later changes.
        return shardCaches;
    }

    @Override
    public void setShardCaches(Map<Query, ShardCache> other) {
        // Replaces the contents in place, so a map reference that callers already hold stays
        // current.
        shardCaches.clear();
        shardCaches.putAll(other);
    }

    public SearchLookup createLookup() {
        // Lookups are built only by subclasses such as StagedDataSearchContext; this base version
        // always throws.
        throw new NotImplementedException("call #lookup instead");
    }
}
