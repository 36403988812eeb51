package io.siren.federate.core.cache.check;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchShardTarget;

/**
 * Request used for checking if indices cache has a key for a given request.
 *
 */
public class CacheCheckRequest extends BroadcastRequest<CacheCheckRequest> {

  private Map<SearchShardTarget, Long> contextIds;
  private QueryBuilder cacheKey;

  public CacheCheckRequest() {
  }

  public CacheCheckRequest(StreamInput in) throws IOException {
    super(in);
    cacheKey = in.readNamedWriteable(QueryBuilder.class);
    contextIds = in.readMap(i -> new SearchShardTarget(i), i -> i.readLong());
  }

  /**
   * @return Map between Elasticsearch shard and an Elasticsearch context ID
   */
  public Map<SearchShardTarget, Long> getContextIds() {
    return contextIds;
  }

  /**
   * @param contextIds Map between Elasticsearch shard and an Elasticsearch context ID
   */
  public void setContextIds(Map<SearchShardTarget, Long> contextIds) {
    this.contextIds = contextIds;
  }

  /**
   * @return {@link QueryBuilder} representing the cache key
   */
  public QueryBuilder getCacheKey() {
    return cacheKey;
  }

  /**
   * @param cacheKey {@link QueryBuilder} representing the cache key
   */
  public void setCacheKey(QueryBuilder cacheKey) {
    this.cacheKey = cacheKey;
  }

  @Override
  public ActionRequestValidationException validate() {
    ActionRequestValidationException validationException = null;
    // Null and empty maps are both rejected, because every shard request needs exactly one context
    // ID taken from this map.
    if (contextIds == null || contextIds.isEmpty()) {
      validationException = ValidateActions.addValidationError("no contextIds specified", validationException);
    }
    // Only the "doc_ids" and "hash_semi_join" named writeables are accepted as cache keys; any
    // other query type fails validation.
    if (cacheKey == null || (!cacheKey.getWriteableName().equals("doc_ids") &&
            !cacheKey.getWriteableName().equals("hash_semi_join"))) {
      validationException = ValidateActions.addValidationError("invalid or no cacheKey specified", validationException);
    }
    return validationException;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    // Field order must match the stream constructor: the cache key first, then the shard-to-context map.
    out.writeNamedWriteable(cacheKey);
    out.writeMap(contextIds, (o, key) -> key.writeTo(o), (o, value) -> o.writeLong(value));
  }

  public static class CacheCheckShardRequest extends BroadcastShardRequest {

    private QueryBuilder cacheKey;
    private long contextId;

    public CacheCheckShardRequest(StreamInput in) throws IOException {
      super(in);
      cacheKey = in.readNamedWriteable(QueryBuilder.class);
      contextId = in.readLong();
    }

    public CacheCheckShardRequest(ShardRouting shard, CacheCheckRequest request) {
      super(shard.shardId(), request);
      cacheKey = request.getCacheKey();
      // Keep only entries whose target matches both this shard ID and the node holding this copy,
      // so a copy on another node finds nothing.
      List<Long> contextIds = request.getContextIds().entrySet().stream()
              .filter(entry -> entry.getKey().getShardId().equals(shard.shardId()))
              .filter(entry -> entry.getKey().getNodeId().equals(shard.currentNodeId()))
              .map(entry -> entry.getValue())
              .collect(Collectors.toList());
      // Zero and several matches are both errors. The map must therefore hold exactly one entry
      // per shard and node pair, even when targets differ in other fields.
      if (contextIds.isEmpty()) {
        throw new IllegalArgumentException(String.format("No context ID found associated to the shard %s", shard));
      }
      if (contextIds.size() > 1) {
        throw new IllegalArgumentException(String.format("Expected 1 context ID associated to the shard %s but found %s", shard,
                contextIds.size()));
      }
      this.contextId = contextIds.get(0);
    }

    /**
     * @return Elasticsearch context ID
     */
    public long getContextId() {
      return contextId;
    }

    /**
     * @return {@link QueryBuilder} representing the cache key
     */
    public QueryBuilder getCacheKey() {
      return cacheKey;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeNamedWriteable(cacheKey);
      // Written after the cache key, in the same order the stream constructor reads it.
      out.writeLong(contextId);
    }
  }
}
