package io.siren.federate.core.index;

import io.siren.federate.core.action.search.cache.SearchCacheRequest;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.Query;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.cache.query.QueryCacheStats;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.Rewriteable;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.shard.IndexShard;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchService;

/**
 * The node-level Federate query cache, shared by the indices that enable it (IndexSettings2). It is a
 * Lucene LRU query cache that also remembers, per cached query, the segments it holds the query for,
 * so that a search can ask whether a shard can answer its query from the cache.
 */
public class IndexQueryCache extends LRUQueryCache implements SirenQueryCache, Closeable {

    public static final Setting<Boolean> SHARD_QUERY_CACHE_ENABLED = IndexSettings2.PRIMARY_SETTING;

    /**
     * The segment core keys each cached query is held for. Keys are weak: a closed segment drops out.
     */
    private final Map<Query, Set<Object>> cachedSegments = new HashMap<>();

    /**
     * The segment and query of the last miss on this thread; a put that follows it caches that query.
     */
    private final ThreadLocal<Object[]> lastMiss = new ThreadLocal<>();

    public IndexQueryCache(Settings settings) {
        super(IndexSettings2.TERTIARY_SETTING.get(settings), IndexSettings2.SECONDARY_SETTING.get(settings).getBytes());
    }

    @Override
    protected void onMiss(Object readerCoreKey, Query query) {
        super.onMiss(readerCoreKey, query);
        lastMiss.set(new Object[] { readerCoreKey, query });
    }

    @Override
    protected void onDocIdSetCache(Object readerCoreKey, long ramBytesUsed) {
        super.onDocIdSetCache(readerCoreKey, ramBytesUsed);
        final Object[] miss = lastMiss.get();
        lastMiss.remove();
        if (miss != null && miss[0] == readerCoreKey) {
            synchronized (cachedSegments) {
                cachedSegments.computeIfAbsent((Query) miss[1], q -> Collections.newSetFromMap(new WeakHashMap<>()))
                        .add(readerCoreKey);
            }
        }
    }

    @Override
    protected void onQueryEviction(Query query, long ramBytesUsed) {
        super.onQueryEviction(query, ramBytesUsed);
        synchronized (cachedSegments) {
            cachedSegments.remove(query);
        }
    }

    @Override
    protected void onClear() {
        super.onClear();
        synchronized (cachedSegments) {
            cachedSegments.clear();
        }
    }

    /**
     * Whether the shard of the request can answer the request's query from this cache: YES when every
     * segment of the shard holds it, NO otherwise, NO_SEGMENT when the shard has no segment.
     */
    @Override
    public CacheEntryPresent checkCache(SearchCacheRequest.ShardRequest request, SearchService searchService,
                                        ClusterService clusterService) throws IOException {
        final ShardId shardId = request.shardId();
        final IndexService indexService = searchService.getIndicesService().indexServiceSafe(shardId.getIndex());
        final IndexShard shard = indexService.getShard(shardId.id());
        try (Engine.Searcher searcher = shard.acquireSearcher("federate_cache_check")) {
            final List<LeafReaderContext> leaves = searcher.getIndexReader().leaves();
            if (leaves.isEmpty()) {
                return CacheEntryPresent.NO_SEGMENT;
            }
            final SearchExecutionContext context = indexService.newSearchExecutionContext(shardId.id(), 0, searcher,
                    System::currentTimeMillis, null, Collections.emptyMap());
            final QueryBuilder queryBuilder = request.getSearchRequest().source() == null
                    ? null : request.getSearchRequest().source().query();
            if (queryBuilder == null) {
                return CacheEntryPresent.NO;
            }
            final Query query = searcher.rewrite(context.toQuery(Rewriteable.rewrite(queryBuilder, context, true)).query());
            synchronized (cachedSegments) {
                final Set<Object> segments = cachedSegments.get(query);
                if (segments == null) {
                    return CacheEntryPresent.NO;
                }
                for (LeafReaderContext leaf : leaves) {
                    final IndexReader.CacheHelper cacheHelper = leaf.reader().getCoreCacheHelper();
                    if (cacheHelper == null || segments.contains(cacheHelper.getKey()) == false) {
                        return CacheEntryPresent.NO;
                    }
                }
                return CacheEntryPresent.YES;
            }
        }
    }

    /**
     * Drops what is cached for the shard. Entries are not kept per shard, so the whole cache is
     * cleared; a later search fills it again.
     */
    public void invalidateShard(ShardId shardId) {
        clear();
    }

    /**
     * Drops what is cached for the index, by clearing the whole cache as invalidateShard does.
     */
    public void invalidateIndex(String index) {
        clear();
    }

    public QueryCacheStats getStats() {
        return new QueryCacheStats(ramBytesUsed(), getHitCount(), getMissCount(), getCacheCount(), getCacheSize());
    }

    @Override
    public void close() {
        clear();
    }
}
