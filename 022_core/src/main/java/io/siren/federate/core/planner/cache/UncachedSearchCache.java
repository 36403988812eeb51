/*
 * Fills the search-cache role without caching: each search runs the given request directly and
 * blocks for the response. The stats, size and maintenance calls report zero or do nothing.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheStats;

import java.util.Arrays;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.ElasticsearchClient;

import io.siren.federate.core.planner.aqp.cache.api.SearchCache;

public class UncachedSearchCache implements SearchCache {

  /**
   * All six Guava counters are zero, so reports built from these stats show an unused cache.
   */
  private static final CacheStats EMPTY_STATS = new CacheStats(0, 0, 0, 0, 0, 0);

  @Override
  public SearchResponse search(ElasticsearchClient client, SearchRequest request) {
    PlainActionFuture<SearchResponse> future = new PlainActionFuture<>();
    // The request is sent as given, not copied as on the cached path.
    client.execute(TransportSearchAction.TYPE, request, future);
    SearchResponse response = future.actionGet();
    // Failed shards go to the same helper the cached path uses, so a failure can surface as an
    // exception instead of a partial response.
    if (response.getFailedShards() != 0) {
      ExceptionsHelper.maybeThrowRuntimeAndSuppress(Arrays.asList(response.getShardFailures()));
    }
    return response;
  }

  @Override
  public CacheStats getStats() {
    return EMPTY_STATS;
  }

  @Override
  public long getSize() {
    return 0;
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public void cleanUp() {
  }
}
