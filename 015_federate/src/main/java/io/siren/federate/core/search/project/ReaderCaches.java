package io.siren.federate.core.search.project;

import io.siren.federate.core.codec.ReflectionUtil;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.index.ShardQueryCache;
import io.siren.federate.core.index.query.PitContext;
import io.siren.federate.core.io.spi.CacheKey;
import io.siren.federate.core.staging.DataStagingService;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.index.a;
import org.elasticsearch.search.internal.ReaderContext;

/**
 * Helper class to manage object caches associated with a reader context.
 */
public class ReaderCaches {

    /**
     * These keys name entries in the reader context's own map. The put calls and the getters below
     * must use the same strings, or the getters return null.
     */
    private static final String QUERY_SHARD_CACHES_KEY = "queryShardCaches";
    private final static String POINT_IN_TIME_QUERY_CACHE_KEY = "pointInTimeQueryCache";
    private static final String POINT_IN_TIME_CONTEXT_CACHE_KEY = "pointInTimeContextCache";
    // Used to replace the index service held by the ReaderContext
    private static final Field indexServiceField = ReflectionUtil.getDeclaredField(ReaderContext.class, "indexService");

    /**
     * Initialize caches for the context and wrap its index service.
     */
    public static void install(ReaderContext readerContext, DataStagingService dataStagingService, IndicesCacheService indicesCacheService) {
        //  Create the container to hold and reuse query shard caches
        readerContext.putInContext(QUERY_SHARD_CACHES_KEY, new ConcurrentHashMap<>());
        // Replace the reference to the IndexService by a wrapper
        a proxy = a.a(readerContext, dataStagingService, indicesCacheService);
        // install must run before initContext, because ensurePointInTimeQueryCache casts
        // indexService() to the type set here and would throw ClassCastException otherwise.
        ReflectionUtil.getAndSetObject(indexServiceField, readerContext, proxy);
    }

    /**
     * Initialize caches for the context, called to create only the missing caches.
     */
    public static void initContext(ReaderContext readerContext) {
        // Both steps keep an existing cache. Calling initContext again on the same context reuses
        // the caches instead of replacing them.
        ensurePointInTimeQueryCache(readerContext);
        ensurePointInTimeContextCache(readerContext);
    }

    /**
     * Create the point-in-time query cache if missing and pass it to the index service wrapper.
     */
    private static void ensurePointInTimeQueryCache(ReaderContext readerContext) {
        // The cache is created only when absent, but it is passed to the index service wrapper on
        // every call, new or not.
        if (readerContext.getFromContext(POINT_IN_TIME_QUERY_CACHE_KEY) == null) {
            PitContext pointInTimeQueryShardCache = new PitContext();
            readerContext.putInContext(POINT_IN_TIME_QUERY_CACHE_KEY, pointInTimeQueryShardCache);
        }
        // Pass the cache to the index service wrapper
        ((a) readerContext.indexService()).a((PitContext) readerContext.getFromContext(POINT_IN_TIME_QUERY_CACHE_KEY));
    }

    /**
     * Create the point-in-time context cache if missing.
     */
    private static void ensurePointInTimeContextCache(ReaderContext readerContext) {
        if (readerContext.getFromContext(POINT_IN_TIME_CONTEXT_CACHE_KEY) == null) {
            PitContextCache pointInTimeContextShardCache = new PitContextCache();
            readerContext.putInContext(POINT_IN_TIME_CONTEXT_CACHE_KEY, pointInTimeContextShardCache);
        }
    }

    /**
     * Returns null if install has not run on this context. The unchecked cast relies on install
     * storing a ConcurrentHashMap under this key.
     */
    public static ConcurrentHashMap<CacheKey, ShardQueryCache> getQueryShardCaches(ReaderContext readerContext) {
        return (ConcurrentHashMap<CacheKey, ShardQueryCache>) readerContext.getFromContext(QUERY_SHARD_CACHES_KEY);
    }

    /**
     * Returns null until initContext has run on this context.
     */
    public static PitContext getPointInTimeQueryCache(ReaderContext readerContext) {
        return (PitContext) readerContext.getFromContext(POINT_IN_TIME_QUERY_CACHE_KEY);
    }

    public static PitContextCache getPointInTimeContextCache(ReaderContext readerContext) {
        return (PitContextCache) readerContext.getFromContext(POINT_IN_TIME_CONTEXT_CACHE_KEY);
    }
}
