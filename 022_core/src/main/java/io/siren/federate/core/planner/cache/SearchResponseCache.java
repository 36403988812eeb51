/*
 * Caches search responses by request in a Guava loading cache that is size-bounded and refreshed a
 * set number of minutes after each write. search stores the caller's client in a thread-local
 * before the lookup, and both the loader and the reloader read the client from there, so they run
 * against whichever client the current caller passed. A first load blocks until the cloned request
 * returns, while a refresh sends the request asynchronously and hands back a future. Responses
 * with failed shards can be turned into exceptions instead of being stored.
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

import io.siren.federate.core.search.SearchRequestCloner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ListenableActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

import io.siren.federate.core.planner.aqp.cache.api.SearchCache;

public class SearchResponseCache implements SearchCache {

  /**
   * Response objects are kept and returned as-is to every caller that hits the same key.
   */
  private final LoadingCache<SearchRequestKey, SearchResponse> cache;
  private ElasticsearchClient client;
  /**
   * Links search to the loader: Guava calls load and reload on the thread doing the lookup, and
   * that thread has set this value first.
   */
  private final ThreadLocal<ElasticsearchClient> currentClient = new ThreadLocal<>();

  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
    this(settings, namedWriteableRegistry, null);
  }

  @VisibleForTesting
  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nullable Ticker ticker) {
    SearchRequestCloner searchRequestCloner = SearchRequestCloner.create(namedWriteableRegistry);
    // A supplied ticker replaces the system clock for refresh timing; null means the system
    // ticker.
    this.cache = CacheBuilder.newBuilder()
        .ticker(ticker == null ? Ticker.systemTicker() : ticker)
        .maximumSize(OptimizerCacheManager.MAXIMUM_SIZE_SETTING.get(settings))
        .refreshAfterWrite(OptimizerCacheManager.REFRESH_INTERVAL_SETTING.get(settings), TimeUnit.MINUTES)
        .recordStats()
        .build(new CacheLoader<SearchRequestKey, SearchResponse>() {

          SearchResponse loadResponse(SearchRequestKey key) {
            // The cached request is not executed itself, only a copy of it.
            SearchRequest clonedKey = searchRequestCloner.cloneRequest(key.getRequest());
            ListenableActionFuture<SearchResponse> future = new ListenableActionFuture<>();
            currentClient.get().execute(SearchAction.INSTANCE, clonedKey, future);
            // Blocks the calling thread until the search completes or fails.
            SearchResponse response = future.actionGet();
            // If the helper throws for these shard failures, load fails, getUnchecked rethrows,
            // and nothing is stored for the key.
            if (response.getFailedShards() != 0) {
              ExceptionsHelper.maybeThrowRuntimeAndSuppress(Arrays.asList(response.getShardFailures()));
            }
            return response;
          }

          ListenableFuture<SearchResponse> refreshResponse(SearchRequestKey key, SearchResponse oldValue) {
            // The cached request is not executed itself, only a copy of it.
            SearchRequest clonedKey = searchRequestCloner.cloneRequest(key.getRequest());
            // Completed from the listener, so the refresh does not block the caller; until then,
            // Guava keeps serving the old value.
            SettableFuture<SearchResponse> future = SettableFuture.create();
            currentClient.get().execute(SearchAction.INSTANCE, clonedKey, new ActionListener<>() {
              @Override
              public void onResponse(SearchResponse actionResponse) {
                if (actionResponse.getFailedShards() != 0) {
                  try {
                    ExceptionsHelper.maybeThrowRuntimeAndSuppress(Arrays.asList(actionResponse.getShardFailures()));
                  } catch (RuntimeException e) {
                    // A failed refresh future leaves the previously cached response in place,
                    // since Guava keeps the old value when a reload fails.
                    future.setException(e);
                    return;
                  }
                }
                future.set(actionResponse);
              }

              @Override
              public void onFailure(Exception exception) {
                future.setException(exception);
              }
            });
            return future;
          }

          @Override
          public ListenableFuture<SearchResponse> reload(SearchRequestKey key, SearchResponse oldValue) throws Exception {
            return refreshResponse(key, oldValue);
          }

          @Override
          public SearchResponse load(SearchRequestKey key) throws Exception {
            return loadResponse(key);
          }
        });
  }

  @Override
  public SearchResponse search(ElasticsearchClient client, SearchRequest request) {
    this.client = client;
    // Set before the lookup so that a miss or refresh triggered by this call uses this client.
    currentClient.set(client);
    try {
      return cache.getUnchecked(new SearchRequestKey(request));
    } finally {
      // Cleared in finally so that a pooled thread does not keep the client after the call, even
      // when the lookup throws.
      currentClient.remove();
    }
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
  public void invalidateAll() {
    cache.invalidateAll();
  }

  @Override
  public void cleanUp() {
    cache.cleanUp();
  }
}
