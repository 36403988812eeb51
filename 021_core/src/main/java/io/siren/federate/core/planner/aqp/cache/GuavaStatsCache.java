/*
 * Keeps the future response of each search task in a Guava loading cache, so a search request
 * equal to one already seen reuses that execution instead of starting another. executeTask saves
 * the caller's services and executor, turns the task node into a SearchRequestKey and asks the
 * cache for its future. On a miss or a refresh, loadTask starts the task with the saved services.
 * The caller gets a stage that adds one reference to the response on success, or drops the entry
 * on failure, while the removal listener releases the cache's own reference.
 */
package io.siren.federate.core.planner.aqp.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.response.TaskNodeResponse;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.support.SearchRequestCopier;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;

/**
 * A cache implementation using Guava.
 * 
 */
public class GuavaStatsCache implements StatsCache.TaskStatsCache {
    /**
     * Keyed by the content of the search request, not by the task node, so task nodes with equal
     * requests share one future and one execution.
     */
    private final LoadingCache<SearchRequestKey, CompletableFuture<TaskNodeResponse>> cache;
    /**
     * Handed to every SearchRequestKey, which keys on the request returned by its copy method.
     */
    private final SearchRequestCopier cloner;
    /**
     * Set by every executeTask call and read by the loader that the call runs; executeTask is
     * synchronized, so a load or refresh runs with the context and executor of its own caller.
     */
    private PlannerServices esContext;
    /**
     * Saved with esContext by each executeTask call; loadTask passes it to the task node.
     */
    private ExecutorService executorService;

    public GuavaStatsCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
        // Uses the system clock to time refreshes.
        this(settings, namedWriteableRegistry, Ticker.systemTicker());
    }

    /**
     * A null ticker still falls back to the system ticker, despite the Nonnull mark.
     */
    @VisibleForTesting
    public GuavaStatsCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nonnull Ticker ticker) {
        cloner = SearchRequestCopier.createCopier(namedWriteableRegistry);
        // Size is bounded by the maximum size setting, and entries become due for refresh after
        // the refresh interval setting read as whole minutes. Guava refreshes only when a due
        // entry is read, not on a timer. Example: with an interval of 5, an entry written at
        // minute 0 is reloaded on its first read after minute 5. recordStats is what lets getStats
        // report hits, misses and loads.
        this.cache = CacheBuilder.newBuilder()
                .ticker(ticker == null ? Ticker.systemTicker() : ticker)
                .maximumSize(OptimizerCacheService.MAXIMUM_SIZE_SETTING.get(settings))
                .refreshAfterWrite(OptimizerCacheService.REFRESH_INTERVAL_SETTING.get(settings).intValue(),
                        TimeUnit.MINUTES)
                .recordStats()
                .removalListener((RemovalNotification<SearchRequestKey, CompletableFuture<TaskNodeResponse>> notification) -> {
                    // decRef the cached response
                    if (notification.getValue() != null
                            && !notification.getValue().isCompletedExceptionally()) {
                        // Releases the reference the cache holds on a successful response when an
                        // entry is evicted, invalidated or replaced by a refresh. Failed futures
                        // carry no response and are skipped. A future that has not completed yet
                        // is released once it completes, without blocking the removing thread.
                        try {
                            // If the future is already complete, thenAccept runs the release at
                            // once on this thread.
                            notification.getValue().thenAccept(response -> {
                                ActionResponse actionResponse = response.getActionResponse();
                                if (actionResponse.hasReferences()) {
                                    actionResponse.decRef();
                                }
                            });
                        } catch (Exception e) {
                            throw new PlannerException("Failed to remove an action response from the stats cache", e);
                        }
                    }
                })
                .build(new CacheLoader<SearchRequestKey, CompletableFuture<TaskNodeResponse>>() {
                    @Override
                    public CompletableFuture<TaskNodeResponse> load(SearchRequestKey key) {
                        // A miss starts the task of the node held in the key, using the services
                        // of the executeTask call that is doing the lookup.
                        return loadTask(key.getTaskNode());
                    }

                    @Override
                    public ListenableFuture<CompletableFuture<TaskNodeResponse>> reload(SearchRequestKey key,
                            CompletableFuture<TaskNodeResponse> oldValue) {
                        // The reload runs synchronously: the new task is started and wrapped in an
                        // already set future, so Guava stores the new value right away and the old
                        // future goes through the removal listener as replaced.
                        SettableFuture<CompletableFuture<TaskNodeResponse>> future = SettableFuture.create();
                        future.set(loadTask(key.getTaskNode()));
                        return future;
                    }
                });
    }

    @Override
    public synchronized CompletableFuture<TaskNodeResponse> executeTask(PlannerServices esContext, ExecutorService executorService,
            TaskNode taskNode) {
        // These must be written before getUnchecked, which may call the loader; the synchronized
        // method keeps another caller from swapping them in between.
        this.esContext = esContext;
        this.executorService = executorService;
        // A second task node with an equal request gets the first node's future, and its own task
        // is not started by this call.
        SearchRequestKey key = new SearchRequestKey(taskNode, cloner);
        CompletableFuture<TaskNodeResponse> taskNodeResponse = cache.getUnchecked(key);
        // Each caller gets its own dependent stage, run on its own executor. On failure the entry
        // is invalidated, so the next equal request starts a fresh task instead of getting the
        // stored failure, and the error is rethrown wrapped.
        return (CompletableFuture<TaskNodeResponse>) taskNodeResponse.whenCompleteAsync((response, throwable) -> {
            if (throwable != null) {
                invalidate(key);
                throw new ElasticsearchException(
                        "Failed to gather statistics during query optimization",
                        throwable);
            }
            // Each successful caller takes its own reference on the shared response, separate from
            // the one the cache releases on removal; tryIncRef returns false rather than throwing
            // if the count has already reached zero.
            response.getActionResponse().tryIncRef();
        }, executorService);
    }

    @Override
    public CacheStats getStats() {
        return cache.stats();
    }

    @Override
    public long getSize() {
        return cache.size();
    }

    @Override
    public void clearAll() {
        // Every entry removed here passes through the removal listener, which releases its
        // response.
        cache.invalidateAll();
    }

    @Override
    public void invalidate(SearchRequestKey key) {
        cache.invalidate(key);
    }

    @Override
    public void cleanUp() {
        // Runs pending evictions now instead of waiting for other cache operations to trigger
        // them.
        cache.cleanUp();
    }

    private CompletableFuture<TaskNodeResponse> loadTask(TaskNode taskNode) {
        // Reads the fields written by the current executeTask call.
        return taskNode.getOrStartFuture(executorService, esContext);
    }
}
