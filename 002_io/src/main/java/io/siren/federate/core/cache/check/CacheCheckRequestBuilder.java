package io.siren.federate.core.cache.check;

import java.util.Map;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchShardTarget;

/**
 * Client side request builder for {@link CacheCheckRequest}
 */
public class CacheCheckRequestBuilder extends BroadcastOperationRequestBuilder<CacheCheckRequest, CacheCheckResponse,
        CacheCheckRequestBuilder> {

  public CacheCheckRequestBuilder(ElasticsearchClient client, CacheCheckAction action) {
    super(client, action, new CacheCheckRequest());
  }

  /**
   * Set the cache key
   *
   * @param cacheKey {@link QueryBuilder} representing the cache key
   */
  public CacheCheckRequestBuilder setCacheKey(QueryBuilder cacheKey) {
    request.setCacheKey(cacheKey);
    return this;
  }

  /**
   * Set Map between Elasticsearch shard and an Elasticsearch context ID
   */
  public CacheCheckRequestBuilder setContextIds(Map<SearchShardTarget, Long> contextIds) {
    request.setContextIds(contextIds);
    // Target indices come from the map keys, one name per listed shard. An index with three listed
    // shards appears three times.
    request.indices(contextIds.keySet().stream().map(shard -> shard.getIndex()).toArray(String[]::new));
    return this;
  }
}
