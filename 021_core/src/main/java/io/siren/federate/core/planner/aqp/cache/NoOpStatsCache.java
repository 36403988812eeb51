/*
 * Passes each task straight to its node with no caching, so equal requests each start their own
 * execution; statistics and size stay at zero, and clearing and cleanup do nothing.
 */
package io.siren.federate.core.planner.aqp.cache;

import com.google.common.cache.CacheStats;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * A stats cache which doesn't cache anything.
 *
 */
public class NoOpStatsCache implements StatsCache.TaskStatsCache {
    /**
     * All six counters are zero, and one instance is shared by every call.
     */
    private final static CacheStats emptyStats = new CacheStats(0, 0, 0, 0, 0, 0);

    @Override
    public CompletableFuture<TaskNodeResponse> executeTask(PlannerServices esContext, ExecutorService executorService,
            TaskNode taskNode) {
        // No reference is added to the response here, while the caching version adds one per
        // caller.
        return taskNode.getOrStartFuture(executorService, esContext);
    }

    @Override
    public CacheStats getStats() {
        return emptyStats;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public void clearAll() {
    }

    @Override
    public void invalidate(SearchRequestKey key) {
    }

    @Override
    public void cleanUp() {
    }
}
