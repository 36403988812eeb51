/*
 * Keeps per-reader caches in a ReaderContext's context map and, through reflection, puts the
 * object built by a.a into its indexService field. attachIndexService must run first: it stores a
 * fresh query-shard cache map and installs that object. ensurePointInTimeCache then casts
 * indexService() back to type a to hand it the point-in-time cache. The two getters return
 * whatever is stored under the matching key.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.data.DataStagingService;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.QueryShardCache;
import io.siren.federate.core.index.query.PointInTimeQueryShardCache;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.search.Query;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.a;
import org.elasticsearch.search.internal.ReaderContext;

/**
 * Replaces the index service of a {@link ReaderContext} with a proxy and manages the caches kept in
 * the context of the {@link ReaderContext}.
 */
public class ReaderContextPatch {

    private static final String QUERY_SHARD_CACHES_KEY = "queryShardCaches";
    private static final String POINT_IN_TIME_KEY = "pointInTimeCache";
    /**
     * Resolved once at class load and reused by every attachIndexService call.
     */
    private static final Field indexServiceField = ReflectionUtil.findField(ReaderContext.class, "indexService");

    public static void attachIndexService(ReaderContext readerContext, DataStagingService dataStagingService,
                                          IndicesCacheService indicesCacheService) {
        readerContext.putInContext(QUERY_SHARD_CACHES_KEY, new ConcurrentHashMap<>());

        a proxy = a.a(readerContext, dataStagingService, indicesCacheService);
        try {
            // Field.set writes the field directly; IllegalAccessException is wrapped so callers
            // see only ElasticsearchException.
            indexServiceField.set(readerContext, proxy);
        } catch (IllegalAccessException e) {
            throw new ElasticsearchException("Unable to set value to field indexService for class ReaderContext", e);
        }
    }

    public static void ensurePointInTimeCache(ReaderContext readerContext) {
        // A cache already stored under this key is reused rather than replaced, so repeated calls
        // keep one point-in-time cache per context.
        if (readerContext.getFromContext(POINT_IN_TIME_KEY) == null) {
            // if point in time cache is not supplied inject a new one
            PointInTimeQueryShardCache pointInTimeQueryShardCache = new PointInTimeQueryShardCache();
            readerContext.putInContext(POINT_IN_TIME_KEY, pointInTimeQueryShardCache);
        }
        ((a) readerContext.indexService())
                .a((PointInTimeQueryShardCache)readerContext.getFromContext(POINT_IN_TIME_KEY));
    }

    public static ConcurrentHashMap<Query, QueryShardCache> getQueryShardCaches(ReaderContext readerContext) {
        // Unchecked cast of the ConcurrentHashMap that attachIndexService stored under this key.
        return (ConcurrentHashMap<Query, QueryShardCache>) readerContext.getFromContext(QUERY_SHARD_CACHES_KEY);
    }

    public static PointInTimeQueryShardCache getPointInTimeCache(ReaderContext readerContext){
        // The check in ensurePointInTimeCache treats null here as no cache stored yet.
        return (PointInTimeQueryShardCache) readerContext.getFromContext(POINT_IN_TIME_KEY);
    }
}
