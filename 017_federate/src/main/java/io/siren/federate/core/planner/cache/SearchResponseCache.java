/*
 * Caches search responses keyed by their request, filling a Guava LoadingCache through an
 * Elasticsearch client. A miss in search runs the loader, which executes a copy of the request and
 * blocks for the answer. Once an entry is older than the configured refresh interval, the next
 * read triggers reload, which runs the same search asynchronously while the old response is still
 * served. The loader reads the client field that search sets just before each lookup, so every
 * load or refresh uses the client passed to the most recent search call.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.siren.federate.core.util.SearchRequestFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class SearchResponseCache {

  private final LoadingCache<SearchCacheKey, SearchResponse> responseCache;
  private ElasticsearchClient client;

  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
    this(settings, namedWriteableRegistry, null);
  }

  /**
   * A null ticker falls back to the system clock, while tests can pass their own ticker to move
   * time forward and trigger refreshAfterWrite without waiting minutes.
   */
  @VisibleForTesting
  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nullable Ticker ticker) {
    final SearchRequestFactory searchRequestCloner = SearchRequestFactory.create(namedWriteableRegistry);
    // When the cache is disabled in settings, the maximum size becomes 0 and Guava evicts each
    // entry right after it is loaded, so every search call goes to the cluster while still using
    // the same loading path.
    boolean isEnabled = OptimizerStatsCacheService.CACHE_ENABLED.get(settings);
    responseCache = CacheBuilder.newBuilder()
        .ticker(ticker == null ? Ticker.systemTicker() : ticker)
        .maximumSize(isEnabled ? OptimizerStatsCacheService.CACHE_MAX_SIZE.get(settings) : 0L)
        .refreshAfterWrite(OptimizerStatsCacheService.CACHE_REFRESH_MINUTES.get(settings), TimeUnit.MINUTES)
        .recordStats()
        .build(new CacheLoader<>() {
          @Override
          public SearchResponse load(SearchCacheKey key) {
            SearchRequest clonedKey = searchRequestCloner.copy(key.getRequest());
            PlainActionFuture<SearchResponse> future = new PlainActionFuture<>();
            client.execute(SearchAction.INSTANCE, clonedKey, future);

            SearchResponse response = future.actionGet();
            // A response with failed shards is handed to ExceptionsHelper, which may throw. A load
            // that throws leaves nothing cached and reaches the caller of getUnchecked wrapped in
            // Guava's UncheckedExecutionException.
            if (response.getFailedShards() != 0) {
              ExceptionsHelper.maybeThrowRuntimeAndSuppress(Arrays.asList(response.getShardFailures()));
            }
            return response;
          }

          @Override
          public ListenableFuture<SearchResponse> reload(SearchCacheKey key, SearchResponse oldValue) {
            SearchRequest clonedKey = searchRequestCloner.copy(key.getRequest());
            SettableFuture<SearchResponse> future = SettableFuture.create();
            // Unlike load, refresh does not block: the listener completes the returned future, and
            // if that future completes exceptionally Guava keeps serving the old response.
            client.execute(SearchAction.INSTANCE, clonedKey, new ActionListener<>() {
              @Override
              public void onResponse(SearchResponse actionResponse) {
                if (actionResponse.getFailedShards() != 0) {
                  try {
                    ExceptionsHelper.maybeThrowRuntimeAndSuppress(Arrays.asList(actionResponse.getShardFailures()));
                  } catch (RuntimeException e) {
                    future.setException(e);
                    return;
                  }
                }
                future.set(actionResponse);
              }

              @Override
              public void onFailure(Exception e) {
                future.setException(e);
              }
            });
            return future;
          }
        });
  }

  public SearchResponse search(ElasticsearchClient client, SearchRequest request) {
    // The shared client field is overwritten on every call, and any load or refresh triggered by
    // the lookup below uses it.
    this.client = client;
    return responseCache.getUnchecked(new SearchCacheKey(request));
  }

  public CacheStats getStats() {
    return responseCache.stats();
  }

  public long size() {
    return responseCache.size();
  }

  public void invalidateAll() {
    responseCache.invalidateAll();
  }

  /**
   * Runs Guava's pending maintenance, such as evictions, which otherwise happens lazily during
   * reads and writes.
   */
  void cleanUp() {
    responseCache.cleanUp();
  }
}
