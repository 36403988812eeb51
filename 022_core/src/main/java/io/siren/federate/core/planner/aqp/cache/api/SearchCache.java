package io.siren.federate.core.planner.aqp.cache.api;

import com.google.common.cache.CacheStats;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * A cache of search responses, keyed by search request.
 */
public interface SearchCache {

  /**
   * Returns the response of the request, from the cache or by running the search with the client.
   */
  SearchResponse search(ElasticsearchClient client, SearchRequest request);

  CacheStats getStats();

  long getSize();

  void invalidateAll();

  void cleanUp();
}
