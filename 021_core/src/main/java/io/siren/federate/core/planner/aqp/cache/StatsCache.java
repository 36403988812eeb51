/*
 * Declares the shared contract of the planner's statistics caches: Guava statistics, size,
 * clearing, invalidation and cleanup. Three sub-interfaces add the cached call for each kind of
 * cache: task node responses, search responses and field capabilities.
 */
package io.siren.federate.core.planner.aqp.cache;

import com.google.common.cache.CacheStats;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;

/**
 * Common interface for all caches.
 * 
 */
public interface StatsCache {
    CacheStats getStats();

    long getSize();

    void clearAll();

    /**
     * Does nothing by default, so caches not keyed by SearchRequestKey can ignore it.
     */
    default void invalidate(SearchRequestKey key) {
    }

    void cleanUp();

    /**
     * Cache of task node responses
     *
     */
    interface TaskStatsCache extends StatsCache {
        /**
         * Returns the future of the node's response; the caching version can give several callers
         * the same underlying execution.
         */
        CompletableFuture<TaskNodeResponse> executeTask(PlannerServices esContext,
                ExecutorService executorService,
                TaskNode taskNode);
    }

    /**
     * Search cache based on statistics
     *
     */
    interface SearchStatsCache extends StatsCache {
        SearchResponse search(ElasticsearchClient client, SearchRequest searchRequest);
    }

    /**
     * Field cache based on field caps request.
     *
     */
    interface FieldCapsStatsCache extends StatsCache {
        CompletableFuture<FieldCapabilitiesResponse> fieldCaps(String indices, String fields, @Nullable Object types);

        void invalidateIndices(String... indexName);
    }
}
