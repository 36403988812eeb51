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
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.internal.ReaderContext;

/**
 * The shard caching context of this node. The shard-level join queries build it from the search
 * execution context the shard hands them, with the staging area and the index query cache that the
 * plug-in sets when it creates its components. The shard cache entries are kept per shard reader
 * and dropped when the reader closes; a point in time keeps its reader, so its next pages find the
 * queries that the joins of its first request ran.
 */
public class NodeShardCachingContext extends ShardCachingContext {

    private static volatile DataStagingService stagingArea;
    private static volatile IndicesCacheService indicesCacheService;

    private static final Map<IndexReader.CacheKey, ReaderCaches> READER_CACHES = new ConcurrentHashMap<>();

    /**
     * The cache entries of one shard reader, and the job of the point in time that holds it.
     */
    private static final class ReaderCaches {
        private final Map<CacheKey, ShardCacheEntry> entries = new ConcurrentHashMap<>();
        private volatile String pitJobId;
    }

    private final ReaderCaches caches;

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

    /**
     * Ties the reader of a point in time's reader context to the job whose join results its next
     * pages read.
     */
    public static void setPitJob(ReaderContext readerContext, String jobId) {
        try (Engine.Searcher searcher = readerContext.acquireSearcher("federate_pit_cache")) {
            readerCaches(searcher.getIndexReader()).pitJobId = jobId;
        }
    }

    private static ReaderCaches readerCaches(IndexReader reader) {
        final IndexReader.CacheHelper helper = reader == null ? null : reader.getReaderCacheHelper();
        if (helper == null) {
            return new ReaderCaches();
        }
        return READER_CACHES.computeIfAbsent(helper.getKey(), key -> {
            helper.addClosedListener(READER_CACHES::remove);
            return new ReaderCaches();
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

    /**
     * The queries that the joins of the point in time's job ran on this reader, by the dewey path
     * of the join; empty when no point in time holds the reader.
     */
    @Override
    public Optional<CachedQuery> findQuery() {
        final String jobId = caches.pitJobId;
        if (jobId == null) {
            return Optional.empty();
        }
        return Optional.of(cacheId -> caches.entries.values().stream()
                .filter(entry -> jobId.equals(entry.getJobId()) && cacheId.equals(String.valueOf(entry.getDeweyPath())))
                .map(ShardCacheEntry::getQuery).findFirst().orElse(null));
    }

    @Override
    public Map<CacheKey, ShardCacheEntry> getCaches() {
        return caches.entries;
    }
}
