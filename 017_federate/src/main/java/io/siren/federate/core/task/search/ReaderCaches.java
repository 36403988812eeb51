/*
 * Attaches per-reader caches to a `ReaderContext`. It stores them in the reader's context map
 * under fixed keys and replaces the reader's private `indexService` field, via reflection, with an
 * `IndexServiceProxy`. `initialize` must run before `ensurePointInTimeCache`, because the cast
 * there expects the proxy that `initialize` installed. Both getters return null for a reader whose
 * key was never set.
 */
package io.siren.federate.core.task.search;

import io.siren.federate.core.common.ReflectionUtils;
import io.siren.federate.core.search.index.IndexServiceProxy;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.QueryShardCache;
import io.siren.federate.core.index.query.PointInTimeQueryShardCache;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.search.Query;
import org.elasticsearch.search.internal.ReaderContext;

public class ReaderCaches {
    private static final String queryShardCachesKey = "queryShardCaches";
    private static final String pointInTimeCacheKey = "pointInTimeCache";

    /**
     * Resolved once when the class loads and shared by all readers.
     */
    private static final Field indexServiceField = ReflectionUtils.getField(ReaderContext.class, "indexService");

    public static void initialize(ReaderContext reader, DataStagingService dataStagingService, IndicesCacheService indexCacheService) {
        // Each call stores a new empty map, discarding any query caches already kept under this
        // key.
        reader.putInContext(queryShardCachesKey, new ConcurrentHashMap<>());

        IndexServiceProxy indexServiceProxy = IndexServiceProxy.create(reader, dataStagingService, indexCacheService);
        ReflectionUtils.setField(indexServiceField, reader, indexServiceProxy);
    }

    public static void ensurePointInTimeCache(ReaderContext reader) {
        // Initialize PointInTime Cache
        if (reader.getFromContext(pointInTimeCacheKey) == null) {
            PointInTimeQueryShardCache cache = new PointInTimeQueryShardCache();
            reader.putInContext(pointInTimeCacheKey, cache);
        }
        // Attach the point-in-time cache to the index service proxy
        IndexServiceProxy tapExecutionIndexService = (IndexServiceProxy) reader.indexService();
        tapExecutionIndexService.setPointInTimeCache((PointInTimeQueryShardCache) reader.getFromContext(pointInTimeCacheKey));
    }

    public static ConcurrentHashMap<Query, QueryShardCache> getQueryShardCaches(ReaderContext reader) {
        // Unchecked cast of the stored map; returns null if `initialize` was never called on this
        // reader.
        return (ConcurrentHashMap<Query, QueryShardCache>) reader.getFromContext(queryShardCachesKey);
    }

    public static PointInTimeQueryShardCache getPointInTimeCache(ReaderContext reader) {
        return (PointInTimeQueryShardCache) reader.getFromContext(pointInTimeCacheKey);
    }

}
