/*
 * Memoizes search responses per SearchRequest in a Guava LoadingCache. A miss runs the search
 * through the client handed to the latest get and blocks until the response arrives. Once an entry
 * is older than the refresh interval, the next access starts an asynchronous reload and keeps
 * returning the old response in the meantime. Each execution sends a copy of the key made by
 * RequestCloner rather than the key itself.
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

import io.siren.federate.core.planner.request.RequestCloner;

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
	private final LoadingCache<SearchRequest, SearchResponse> cache;
	/**
	 * Every get sets this before the cache is consulted, because the loader methods read it. get
	 * is synchronized, so a load uses the client of the call that triggered it.
	 */
	private ElasticsearchClient client;
	private final RequestCloner requestCloner;
	
	public SearchResponseCache(Settings settings,
								 NamedWriteableRegistry namedWriteableRegistry) {
		this(settings, namedWriteableRegistry, null);
	}
	
	@VisibleForTesting
	public SearchResponseCache(Settings settings, NamedWriteableRegistry
			namedWriteableRegistry, @Nullable Ticker ticker) {
		requestCloner = new RequestCloner(namedWriteableRegistry);
		boolean isEnabled = OptimizerStatsCacheService.ENABLED.get(settings);
		// A null ticker selects the system clock, and tests pass their own to move time past the
		// refresh interval. With caching disabled the size bound is 0, which makes Guava evict
		// each entry right after loading, so every get runs a search.
		cache = CacheBuilder.newBuilder()
				.ticker(ticker == null ? Ticker.systemTicker() : ticker)
				.maximumSize(isEnabled ? OptimizerStatsCacheService.MAXIMUM_SIZE.get(settings) : 0)
				.refreshAfterWrite(OptimizerStatsCacheService.REFRESH_INTERVAL.get(settings), TimeUnit.MINUTES)
				.recordStats()
				.build(new CacheLoader<SearchRequest, SearchResponse>() {
					public SearchResponse loadResponse(SearchRequest key) {
						SearchRequest clonedKey = requestCloner.cloneRequest(key);
						PlainListenableActionFuture<SearchResponse> future =
								new PlainListenableActionFuture<SearchResponse>(client.threadPool());
						client.execute(SearchAction.INSTANCE, clonedKey, future);
						// Blocks the calling thread until the search completes; a failure surfaces
						// from get wrapped in Guava's UncheckedExecutionException.
						return future.actionGet();
					}
					
					public ListenableFuture<SearchResponse> reloadResponse(SearchRequest key, SearchResponse oldValue) {
						SearchRequest clonedKey = requestCloner.cloneRequest(key);
						final SettableFuture<SearchResponse> future = SettableFuture.create();
						client.execute(SearchAction.INSTANCE, clonedKey, new ActionListener<SearchResponse>() {
							public void complete(SearchResponse actionResponse) {
								future.set(actionResponse);
							}

							@Override
							public void onFailure(Exception e) {
								future.setException(e);
							}

							@Override
							public void onResponse(SearchResponse response) {
								complete(response);
							}
						});
				        // Returns without waiting; if the future fails, Guava keeps the old
				        // response in the cache.
				        return future;
					}

					@Override
					public ListenableFuture<SearchResponse> reload(SearchRequest key, SearchResponse oldValue) throws Exception {
						return reloadResponse(key, oldValue);
					}

					@Override
					public SearchResponse load(SearchRequest key) throws Exception {
						return loadResponse(key);
					}
				});
	}
	
	public synchronized SearchResponse get(ElasticsearchClient client, SearchRequest request) {
		this.client = client;
        // getUnchecked loads on a miss, or returns the stored response and may start a reload when
        // the entry is due.
        return cache.getUnchecked(request);
	}

	public CacheStats stats() {
        return cache.stats();
    }

    public long size() {
        return cache.size();
    }

    public void clear() {
        cache.invalidateAll();
    }

    void cleanUp() {
        cache.cleanUp();
    }
}
