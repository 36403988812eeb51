/*
 * Caches search responses per request, so that repeated identical searches reuse one
 * reference-counted SearchResponse. search wraps the request in a SearchRequestKey and reads
 * through a Guava loading cache whose loader runs the search synchronously. The cache owns one
 * reference per stored response, each caller takes another through tryIncRef, and the removal
 * listener gives back the cache's reference. After the refresh interval, entries are reloaded
 * asynchronously, and the old response is kept if the reload fails. The loader uses whichever
 * client the latest search call passed in, so search must run before any load.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.siren.federate.core.util.ActionListeners;
import io.siren.federate.core.util.SearchRequestCloner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class SearchResponseCache {
    private final boolean cacheEnabled;
    // Cache entries are refreshed after an interval specified in minutes
    private final LoadingCache<SearchRequestKey, SearchResponse> cache;
    /**
     * Overwritten by every search call and read by load and reload; it is null until the first
     * search.
     */
    private ElasticsearchClient client;

    public SearchResponseCache(
        Settings settings,
        NamedWriteableRegistry namedWriteableRegistry
    ) {
        this(settings, namedWriteableRegistry, null);
    }

    /**
     * The optional ticker replaces the system clock, so tests can move time forward to trigger
     * refreshAfterWrite.
     */
    @VisibleForTesting
    public SearchResponseCache(
        Settings settings,
        NamedWriteableRegistry namedWriteableRegistry,
        @Nullable Ticker ticker
    ) {
        cacheEnabled = OptimizerCacheService.ENABLE_SETTING.get(settings);

        final SearchRequestCloner searchRequestCloner = SearchRequestCloner.create(
            namedWriteableRegistry
        );

        // The bound is 0 when caching is disabled. With refreshAfterWrite at 60 minutes, an entry
        // written at minute 0 starts a reload on the first read after minute 60, and that read
        // still returns the current value.
        cache =
            CacheBuilder
                .newBuilder()
                .ticker(ticker == null ? Ticker.systemTicker() : ticker)
                .maximumSize(
                    cacheEnabled
                        ? OptimizerCacheService.MAXIMUM_SIZE_SETTING.get(
                            settings
                        )
                        : 0
                )
                .refreshAfterWrite(
                    OptimizerCacheService.REFRESH_INTERVAL_SETTING.get(
                        settings
                    ),
                    TimeUnit.MINUTES
                )
                .recordStats()
                .removalListener(
                    (
                        RemovalListener<SearchRequestKey, SearchResponse>
                    ) notification -> {
                        // Releases the reference the cache holds, whether the entry was evicted,
                        // invalidated or replaced by a reloaded value; hasReferences prevents
                        // decrementing a response already released to zero, which reference
                        // counting would reject.
                        if (
                            cacheEnabled && notification.getValue() != null
                        ) {
                            if (
                                notification.getValue().hasReferences()
                            ) {
                                notification.getValue().decRef();
                            }
                        }
                    }
                )
                .build(
                    new CacheLoader<>() {
                        @Override
                        public SearchResponse load(
                            SearchRequestKey key
                        ) {
                            // The key's request is cloned, so the executed request is a separate
                            // object from the one that defines the key's equality.
                            final SearchRequest clonedKey =
                                searchRequestCloner.cloneRequest(
                                    key.getRequest()
                                );
                            // The reference the response is created with becomes the cache's
                            // reference for this entry.
                            return executeUncached(clonedKey);
                        }

                        @Override
                        public ListenableFuture<SearchResponse> reload(
                            SearchRequestKey key,
                            SearchResponse old
                        ) {
                            final SearchRequest clonedKey =
                                searchRequestCloner.cloneRequest(
                                    key.getRequest()
                                );
                            final SettableFuture<SearchResponse> future =
                                SettableFuture.create();
                            // Runs asynchronously and returns the pending future; Guava keeps
                            // serving the old value until the future succeeds, then swaps in the
                            // new one and fires the removal listener for the old one.
                            client.execute(
                                TransportSearchAction.TYPE,
                                clonedKey,
                                new ActionListener<SearchResponse>() {
                                    @Override
                                    public void onResponse(SearchResponse searchResponse) {
                                        // As on a first load, a response with failed shards is
                                        // refused, and the cache keeps the old response.
                                        if (searchResponse.getFailedShards() != 0) {
                                            try {
                                                ExceptionsHelper.maybeThrowRuntimeAndSuppress(
                                                    Arrays.asList(searchResponse.getShardFailures())
                                                );
                                            } catch (RuntimeException e) {
                                                // Failing the future makes Guava keep the old
                                                // response in place.
                                                future.setException(e);
                                                return;
                                            }
                                        }
                                        // Takes the reference that the cache will hold for the new
                                        // entry.
                                        searchResponse.tryIncRef();
                                        future.set(searchResponse);
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        future.setException(e);
                                    }
                                }
                            );
                            return future;
                        }
                    }
                );
    }

    public SearchResponse search(
        ElasticsearchClient client,
        SearchRequest request
    ) {
        this.client = client;
        if (cacheEnabled) {
            // On a miss, getUnchecked runs the loader on this thread, blocking for the search, and
            // wraps any exception from the loader in an unchecked exception.
            final SearchResponse searchResponse = cache.getUnchecked(
                new SearchRequestKey(request)
            );
            // Increment the ES reference counter of the cached SearchResponse
            // for the current request. One already released is not returned: the
            // request then runs uncached.
            if (searchResponse.tryIncRef()) {
                return searchResponse;
            }
        }
        // Reached when caching is off or the cached response was already released; the original
        // request is sent here without cloning.
        return executeUncached(request);
    }

    public CacheStats getStats() {
        return cache.stats();
    }

    public long size() {
        return cache.size();
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    void cleanUp() {
        cache.cleanUp();
    }

    private SearchResponse executeUncached(SearchRequest request) {
        SearchResponse response;
        try {
            // Blocks until the search listener completes; any failure, including interruption, is
            // rethrown wrapped in an exception that names the request.
            response = PlainActionFuture.get(
                future ->
                    client.execute(
                        TransportSearchAction.TYPE,
                        request,
                        ActionListeners.fromFuture(future)
                    )
            );
        } catch (Exception e) {
            throw new ElasticsearchException(
                "Failed to execute request {}",
                e,
                request
            );
        }

        // Any failed shard turns the response into an exception built from the shard failures; the
        // finally block releases the response's reference first, so a failing response reaches
        // neither the cache nor the caller.
        if (response.getFailedShards() != 0) {
            try {
                ExceptionsHelper.maybeThrowRuntimeAndSuppress(
                    Arrays.asList(response.getShardFailures())
                );
            } finally {
                response.decRef();
            }
        }
        return response;
    }
}
