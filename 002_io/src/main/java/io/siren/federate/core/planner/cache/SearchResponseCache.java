package io.siren.federate.core.planner.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.siren.federate.core.planner.plan.RequestCloner;

import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainListenableActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;

/**
 * This class wraps a {@link LoadingCache} used for search caching purposes in a single node.
 * During initialization the configuration values are loaded from the node settings: enablement, capacity, time to refresh.
 * <p>
 * Note: This might not be optimal because some configurations can be changed dynamically
 */
public class SearchResponseCache {

    /**
     * Lookups hit only when a SearchRequest is equal to a stored key by equals and hashCode.
     */
    private final LoadingCache<SearchRequest, SearchResponse> cache;
    // The client of the latest search call
    private ElasticsearchClient client;
    // The client of the search call running on the current thread, used to load and reload entries
    private final ThreadLocal<ElasticsearchClient> loadingClient = new ThreadLocal<>();

    private final RequestCloner requestCopier;

    public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
        this(settings, namedWriteableRegistry, null);
    }

    @VisibleForTesting
    public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nullable Ticker ticker) {
        requestCopier = new RequestCloner(namedWriteableRegistry);

        boolean isEnabled = CacheService.CACHE_ENABLED.get(settings);

        // When disabled, maximumSize 0 makes Guava evict each entry right after it loads. Every
        // lookup then loads and counts as a miss, but stats are still recorded. The refresh
        // interval is read in minutes, so the default of 60 means one hour.
        this.cache = CacheBuilder.newBuilder()
            .ticker(ticker == null ? Ticker.systemTicker() : ticker)
            .maximumSize(isEnabled ? CacheService.MAXIMUM_SIZE.get(settings): 0L)
            .refreshAfterWrite(CacheService.REFRESH_INTERVAL.get(settings),  TimeUnit.MINUTES)
            .recordStats()
            .build(
                new CacheLoader<SearchRequest, SearchResponse>() {
                    @Override
                    public SearchResponse load(SearchRequest key) {
                        ElasticsearchClient client = loadingClient.get();
                        // A clone is sent so the request object held as the cache key is not the
                        // one given to the search action.
                        SearchRequest clonedKey = requestCopier.cloneRequest(key);
                        // Blocks the calling thread until the search completes. A failure reaches
                        // callers of getUnchecked wrapped in Guava's UncheckedExecutionException.
                        PlainListenableActionFuture<SearchResponse> future = PlainListenableActionFuture.newDispatchingListenableFuture(client.threadPool());
                        client.execute((ActionType<SearchResponse>) SearchAction.INSTANCE, clonedKey, future);
                        return future.actionGet();
                    }

                    @Override
                    public ListenableFuture<SearchResponse> reload(SearchRequest key, SearchResponse oldValue) {
                        ElasticsearchClient client = loadingClient.get();
                        SearchRequest clonedKey = requestCopier.cloneRequest(key);
                        SettableFuture<SearchResponse> future = SettableFuture.create();
                        client.execute((ActionType<SearchResponse>) SearchAction.INSTANCE, clonedKey, new ActionListener<SearchResponse>() {
                            @Override
                            public void onResponse(SearchResponse actionResponse) {
                                future.set(actionResponse);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                future.setException(e);
                            }
                        });
                        return future;
                    }
                }
            );
    }

    /**
     * Get the response associated with a search request from the cache.
     * In case the response is not present, the cache will try to load it.
     *
     * @param client used to load the response
     * @param searchRequest used as key
     * @return response for the search
     */
    public SearchResponse search(ElasticsearchClient client, SearchRequest searchRequest) {
        // Must be set before the lookup because the loader reads the client of the calling thread.
        // Reloads run on the thread whose lookup triggers them and use that thread's client.
        this.client = client;
        loadingClient.set(client);
        try {
            return this.cache.getUnchecked(searchRequest);
        } finally {
            loadingClient.remove();
        }
    }

    /**
     * Returns cache statistics
     *
     * @return cache stats
     */
    public CacheStats getStats() {
        return cache.stats();
    }

    /**
     * @return the size of the cache (can be an estimation)
     */
    public long getSize() {
        return cache.size();
    }

    public void clear() {
        cache.invalidateAll();
    }

    /**
     * Runs Guava's pending maintenance, such as evictions, which otherwise happens only during
     * cache operations.
     */
    void cleanUp() {
        this.cache.cleanUp();
    }
}
