package io.siren.federate.core.searchcontext;

import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.ShardCacheEntry;
import io.siren.federate.core.index.query.CachedQuery;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.staging.DataStagingService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.QueryCache;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * The shard caching context of this node. The shard-level join queries build it from the search
 * execution context the shard hands them, with the staging area and the index query cache that the
 * plug-in sets when it creates its components. The shard cache entries are kept per shard reader
 * and dropped when the reader closes.
 */
public class NodeShardCachingContext extends ShardCachingContext {

    private static volatile DataStagingService stagingArea;
    private static volatile IndicesCacheService indicesCacheService;

    private static final Map<IndexReader.CacheKey, Map<CacheKey, ShardCacheEntry>> READER_CACHES = new ConcurrentHashMap<>();

    private final Map<CacheKey, ShardCacheEntry> caches;

    private NodeShardCachingContext(SearchExecutionContext source) {
        super(source);
        this.caches = readerCaches(source.getIndexReader());
    }

    public static void setServices(DataStagingService stagingService, IndicesCacheService cacheService) {
        stagingArea = stagingService;
        indicesCacheService = cacheService;
    }

    /**
     * The given context when it is already a shard caching context, else one built from it.
     *
     * @throws IllegalStateException when the plug-in has not created its components on this node
     */
    public static ShardCachingContext of(SearchExecutionContext context) {
        if (context instanceof ShardCachingContext shardContext) {
            return shardContext;
        }
        if (stagingArea == null) {
            throw new IllegalStateException("ShardCachingContext is required");
        }
        return new NodeShardCachingContext(context);
    }

    private static Map<CacheKey, ShardCacheEntry> readerCaches(IndexReader reader) {
        final IndexReader.CacheHelper helper = reader == null ? null : reader.getReaderCacheHelper();
        if (helper == null) {
            return new ConcurrentHashMap<>();
        }
        return READER_CACHES.computeIfAbsent(helper.getKey(), key -> {
            helper.addClosedListener(READER_CACHES::remove);
            return new ConcurrentHashMap<>();
        });
    }

    @Override
    public DataStagingService getStagingArea() {
        return stagingArea;
    }

    @Override
    public QueryCache getQueryCache() {
        return indicesCacheService.getQueryCache(getIndexSettings());
    }

    @Override
    public Optional<CachedQuery> findQuery() {
        return Optional.empty();
    }

    @Override
    public Map<CacheKey, ShardCacheEntry> getCaches() {
        return caches;
    }
}
