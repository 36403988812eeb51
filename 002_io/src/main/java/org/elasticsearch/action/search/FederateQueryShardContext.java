/*
 * A shard-level search execution context that adds federate state to a copy of an Elasticsearch
 * context. That state is a query cache, a data staging service, a shard id used for hashing, an
 * optional scroll cache and a concurrent map from query to shard cache. The scroll cache is the
 * only field set after construction. The shard-cache map can change at any time through the
 * registry methods.
 */
package org.elasticsearch.action.search;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.shard.ShardId;

import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.index.ShardCache;
import io.siren.federate.core.index.query.ScrollCache;

public class FederateQueryShardContext extends SearchExecutionContext
        implements DataStagingServiceProvider, ShardHashProvider, QueryCacheProvider, ShardCacheRegistry,
        ScrollCacheProvider {

    private final QueryCache queryCache;
    private ScrollCache scrollCache;
    private final Map<Query, ShardCache> shardCaches = new ConcurrentHashMap<>();

    private final DataStagingService dataStagingService;
    private final ShardId shardId;

    public FederateQueryShardContext(final FederateQueryShardContext source, final QueryCache indicesQueryCache) {
        // Copy for another query cache: the staging service and shard id are reused, but the
        // scroll cache and shard caches start empty.
        this(source, indicesQueryCache, source.dataStagingService, source.shardId);
    }

    public FederateQueryShardContext(final SearchExecutionContext source, final QueryCache indicesQueryCache,
                                     final DataStagingService dataStagingService, final ShardId shardId) {
        // Base search state is copied from source by the superclass.
        super(source);
        this.queryCache = indicesQueryCache;
        this.dataStagingService = dataStagingService;
        this.shardId = shardId;
    }

    public void setScrollCache(final ScrollCache scrollCache) {
        this.scrollCache = scrollCache;
    }

    @Override
    public DataStagingService getDataStagingService() {
        return dataStagingService;
    }

    @Override
    public int getShardHashCode() {
        // Equal shard ids give equal values, but distinct shards can share a hash code.
        return shardId.hashCode();
    }

    @Override
    public Optional<ScrollCache> getScrollCache() {
        // Empty until setScrollCache is given a non-null value.
        return Optional.ofNullable(scrollCache);
    }

    @Override
    public QueryCache getQueryCache() {
        return queryCache;
    }

    @Override
    public void putShardCache(final Query query, final ShardCache shardCache) {
        shardCaches.put(query, shardCache);
    }

    @Override
    public ShardCache getShardCache(final Query query) {
        // A query with no entry gets ShardCache.EMPTY rather than null.
        return shardCaches.getOrDefault(query, ShardCache.EMPTY);
    }

    @Override
    public Map<Query, ShardCache> getShardCaches() {
        // Returns the live map rather than a copy, so changes through it affect this context.
        return shardCaches;
    }

    @Override
    public void setShardCaches(final Map<Query, ShardCache> other) {
        // Clear then putAll are two steps, so a concurrent reader may see the map empty or partly
        // filled; the concurrent map also rejects null keys or values from other.
        shardCaches.clear();
        shardCaches.putAll(other);
    }
}
