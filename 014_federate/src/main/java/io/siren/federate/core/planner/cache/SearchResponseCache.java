/*
 * Caches search responses keyed by request, running searches through a client handed in on each
 * call. A miss loads synchronously: the request is cloned and executed, and the caller waits for
 * the response; shard failures can turn the load into an exception so the response is not stored.
 * Entries older than the refresh interval are reloaded asynchronously on access while the previous
 * response keeps being served. Size, refresh interval and whether caching is on are read once from
 * OptimizerCacheService settings in the constructor.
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

import io.siren.federate.core.util.SearchRequestCloner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.ListenableActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class SearchResponseCache {

  private final LoadingCache<SearchRequestKey, SearchResponse> cache;
  /**
   * Set by every search call and read by load and reload, so loading uses the client of the most
   * recent call.
   */
  private ElasticsearchClient client;

  public SearchResponseCache(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
    this(settings, namedWriteableRegistry, null);
  }

  @VisibleForTesting
  public SearchResponseCache(
      Settings settings, NamedWriteableRegistry namedWriteableRegistry, @Nullable Ticker ticker) {
    final SearchRequestCloner searchRequestCloner = SearchRequestCloner.create(namedWriteableRegistry);
    final boolean isEnabled = OptimizerCacheService.cacheEnabled.get(settings);
    // A disabled cache gets maximum size 0, which evicts each response right after loading, so
    // every search reaches the cluster. An injected ticker lets time be advanced without waiting
    // for the refresh interval.
    this.cache =
        CacheBuilder.newBuilder()
            .ticker(ticker == null ? Ticker.systemTicker() : ticker)
            .maximumSize(isEnabled ? OptimizerCacheService.maximumSize.get(settings) : 0)
            .refreshAfterWrite(OptimizerCacheService.refreshInterval.get(settings), TimeUnit.MINUTES)
            .recordStats()
            .build(
                new CacheLoader<SearchRequestKey, SearchResponse>() {
                  public SearchResponse load(SearchRequestKey key) { // no checked exception
                    // execute a clone so that the request held by the key stays unchanged
                    final SearchRequest clonedKey = searchRequestCloner.cloneRequest(key.request());
                    final ListenableActionFuture<SearchResponse> future =
                        new ListenableActionFuture<>();
                    client.execute(SearchAction.INSTANCE, clonedKey, future);
                    // Blocks the calling thread until the search finishes; a failed search throws
                    // here and nothing is cached.
                    SearchResponse response = future.actionGet();
                    // With, say, two failed shards, their causes are gathered; if they include a
                    // runtime exception it is thrown with the rest suppressed, failing the load so
                    // the partial response is not cached.
                    if (response.getFailedShards() != 0) {
                      ExceptionsHelper.maybeThrowRuntimeAndSuppress(
                          Arrays.stream(response.getShardFailures())
                              .map(ShardSearchFailure::getCause)
                              .collect(Collectors.toList()));
                    }
                    return response;
                  }

                  @Override
                  public ListenableFuture<SearchResponse> reload(
                      SearchRequestKey key, SearchResponse oldValue) {
                    final SearchRequest clonedKey = searchRequestCloner.cloneRequest(key.request());
                    final SettableFuture<SearchResponse> future = SettableFuture.create();
                    client.execute(
                        SearchAction.INSTANCE,
                        clonedKey,
                        new ActionListener<SearchResponse>() {
                          @Override
                          public void onResponse(SearchResponse actionResponse) {
                            try {
                              if (actionResponse.getFailedShards() != 0) {
                                ExceptionsHelper.maybeThrowRuntimeAndSuppress(
                                    Arrays.stream(actionResponse.getShardFailures())
                                        .map(ShardSearchFailure::getCause)
                                        .collect(Collectors.toList()));
                              }
                              future.set(actionResponse);
                            } catch (RuntimeException e) {
                              future.setException(e);
                            }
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

  /**
   * Exceptions from a synchronous load reach the caller wrapped as unchecked exceptions.
   */
  public SearchResponse search(ElasticsearchClient client, SearchRequest request) {
    this.client = client;
    return cache.getUnchecked(new SearchRequestKey(request));
  }

  public CacheStats stats() {
    return this.cache.stats();
  }

  /**
   * Counts entries currently held, which stays at zero when caching is disabled.
   */
  public long size() {
    return this.cache.size();
  }

  public void clear() {
    this.cache.invalidateAll();
  }

  @SuppressWarnings(
      "PMD.UnnecessaryMethodReference") // cache.cleanUp is the correct version and not clean()
  void cleanUp() {
    // Runs eviction and other pending cache maintenance now rather than on a later access.
    this.cache.cleanUp();
  }
}
