/*
 * Caches search responses keyed by the SearchRequest itself and, on a miss, runs the search
 * through the client handed to search. The loader has no client of its own, so search stores it in
 * a thread-local for the length of the lookup and the loader reads it there. Once the refresh
 * interval has passed since an entry was written, the next lookup starts an asynchronous search
 * and, per Guava, is served the old response until the new one arrives. Size and interval are read
 * from the settings once, when the cache is built.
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

import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainListenableActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;

public class SearchResponseCache {

  /**
   * An equal request, by SearchRequest equality and hashing, reuses the stored response.
   */
  private final LoadingCache<SearchRequest, SearchResponse> cache;
  /**
   * Set by the most recent search call.
   */
  private ElasticsearchClient client;
  /**
   * The client of the search call running on the current thread. The loader reads it, since load
   * and reload are both started on the thread doing the lookup.
   */
  private final ThreadLocal<ElasticsearchClient> currentClient = new ThreadLocal<>();

  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
    this(settings, namedWriteableRegistry, null);
  }

  /**
   * A custom ticker lets tests move the refresh clock without waiting.
   */
  @VisibleForTesting
  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nullable Ticker ticker) {

    final SearchRequestCloner searchRequestCloner = SearchRequestCloner.create(namedWriteableRegistry);
    final boolean isEnabled = VolcanoCacheService.ENABLED.get(settings);
    // The refresh interval is in minutes, so with the default of 60 an entry is refreshed on the
    // first lookup made more than an hour after it was written.
    this.cache = CacheBuilder.newBuilder()
        .ticker(ticker == null ? Ticker.systemTicker() : ticker)
        // A disabled cache keeps no entries
        .maximumSize(isEnabled ? VolcanoCacheService.MAXIMUM_SIZE.get(settings) : 0L)
        .refreshAfterWrite(VolcanoCacheService.REFRESH_INTERVAL.get(settings), TimeUnit.MINUTES)
        .recordStats()
        .build(new CacheLoader<SearchRequest, SearchResponse>() {

          private SearchResponse loadResponse(SearchRequest key) {
            // Works only while search is on the stack; outside it the thread-local holds no
            // client.
            final ElasticsearchClient client = currentClient.get();
            // The search runs on the result of cloneRequest, not on the key object held by the
            // cache.
            final SearchRequest clonedKey = searchRequestCloner.cloneRequest(key);
            final PlainListenableActionFuture<SearchResponse> future = PlainListenableActionFuture.newDispatchingListenableFuture(client.threadPool());
            client.execute(SearchAction.INSTANCE, clonedKey, future);
            // Blocks until the search ends; a failure is thrown out of load, Guava stores nothing
            // for the key, and getUnchecked rethrows it wrapped.
            return future.actionGet();
          }

          private ListenableFuture<SearchResponse> reloadAsync(SearchRequest key, SearchResponse oldValue) {
            final ElasticsearchClient client = currentClient.get();
            final SearchRequest clonedKey = searchRequestCloner.cloneRequest(key);
            final SettableFuture<SearchResponse> future = SettableFuture.create();
            // Bridges the listener to a future so the lookup that triggered the refresh does not
            // wait; if the search fails, Guava keeps the old response.
            client.execute(SearchAction.INSTANCE, clonedKey, new ActionListener<SearchResponse>() {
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

          @Override
          public ListenableFuture<SearchResponse> reload(SearchRequest key, SearchResponse oldValue) throws Exception {
            return reloadAsync(key, oldValue);
          }

          @Override
          public SearchResponse load(SearchRequest key) throws Exception {
            return loadResponse(key);
          }
        });
  }

  public SearchResponse search(ElasticsearchClient client, SearchRequest request) {
    this.client = client;
    currentClient.set(client);
    try {
      return cache.getUnchecked(request);
    } finally {
      // Clears the thread-local even when the lookup throws, so a pooled thread does not keep the
      // client for later calls.
      currentClient.remove();
    }
  }
  
  public CacheStats getStats() {
    return cache.stats();
  }
  
  public long getSize() {
    return cache.size();
  }
  
  public void clear() {
    cache.invalidateAll();
  }

  void cleanUp() {
    cache.cleanUp();
  }
}
