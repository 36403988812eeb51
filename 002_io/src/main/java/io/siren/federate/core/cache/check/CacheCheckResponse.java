/*
 * Gathers the per-shard outcomes of a cache key check into one broadcast result, carries them
 * across the wire and renders them as JSON. Each shard reports a CacheEntryPresent value and its
 * node, and isCached folds those values into one cluster-wide answer that toXContent prints beside
 * the per-shard list. The count fields are set in the constructor and the shard list is filled
 * afterwards through addShardResponses, so building a response takes two steps.
 */
package io.siren.federate.core.cache.check;

import io.siren.federate.core.index.SirenQueryCache.CacheEntryPresent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestActions;

/**
 * Result of a check request for a cache key.
 *
 */
public class CacheCheckResponse extends BroadcastResponse {

  /**
   * Starts empty so addShardResponses can append to it; the stream constructor replaces the whole list.
   */
  private List<CacheCheckShardResponse> shardResponses = new ArrayList<>();
  /**
   * The constructor does not pass this count to the parent, so it is held here and serialized
   * after the shard list.
   */
  private int skippedShards;

  public CacheCheckResponse(int totalShards, int successfulShards, int failedShards, int skippedShards,
                            List<DefaultShardOperationFailedException> shardFailures) {
    super(totalShards, successfulShards, failedShards, shardFailures);
    this.skippedShards = skippedShards;
  }

  /**
   * @return The list of {@link CacheCheckShardResponse}
   */
  public List<CacheCheckShardResponse> getShardResponses() {
    return shardResponses;
  }

  public void addShardResponses(List<CacheCheckShardResponse> shardResponses) {
    this.shardResponses.addAll(shardResponses);
  }

  /**
   * Reads fields in exactly the order writeTo writes them: the parent's counts, then the shard
   * response list, then skippedShards as a variable-length int.
   */
  public CacheCheckResponse(StreamInput in) throws IOException {
    super(in);
    shardResponses = in.readCollectionAsList(CacheCheckShardResponse::new);
    skippedShards = in.readVInt();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeCollection(shardResponses);
    out.writeVInt(skippedShards);
  }

  /**
   * @return true if the key is present in the cache of all shards, false otherwise
   */
  public boolean isCached() {
    // Any failed shard means the answer cannot be confirmed for every shard, so the result is
    // false before the shard list is examined.
    if (getFailedShards() != 0) {
      return false;
    }
    // An empty shard list throws here, and toXContent calls this method, so rendering a response
    // with no shard entries and no failures throws too.
    boolean noSegments = shardResponses.stream()
            .map(res -> res.hasKey == CacheEntryPresent.NO_SEGMENT)
            .reduce((a, b) -> a && b)
            .orElseThrow(() -> new IllegalStateException("No shard response"));
    // When every shard reports NO_SEGMENT, nothing is cached anywhere, so the answer is false; for
    // example, [NO_SEGMENT, NO_SEGMENT] gives false.
    if (noSegments) {
      return false;
    }
    // Otherwise every shard must be YES or NO_SEGMENT; for example, [YES, NO_SEGMENT] gives true,
    // while YES next to any value other than YES or NO_SEGMENT gives false.
    return shardResponses.stream()
            .map(res -> res.hasKey == CacheEntryPresent.YES || res.hasKey == CacheEntryPresent.NO_SEGMENT)
            .reduce((a, b) -> a && b)
            .orElseThrow(() -> new IllegalStateException("No shard response"));
  }

  public RestStatus status() {
    return RestStatus.status(getSuccessfulShards(), getTotalShards(), getShardFailures());
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
    // Writes the standard _shards header using the skipped count kept on this class, then a cache
    // object holding the overall flag and one entry per shard with its node and shard id.
    RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(),
            skippedShards, getFailedShards(), getShardFailures());
    builder.startObject("cache")
            .field("has_entry", isCached())
            .startArray("cache");
    for (CacheCheckShardResponse response : shardResponses) {
      builder.startObject();
      builder.field("has_entry", response.hasKey);

      builder.startObject("node");
      response.node.toXContent(builder, params);
      builder.endObject();

      builder.field("shard_id");
      response.getShardId().toXContent(builder, params);

      builder.endObject();
    }
    builder.endArray()
            .endObject();
    return builder;
  }

  /**
   * Returning true marks the output as fields written into an object the caller has already
   * opened, not a complete object.
   */
  @Override
  public boolean isFragment() {
    return true;
  }

  public static class CacheCheckShardResponse extends BroadcastShardResponse {

    private DiscoveryNode node;
    private CacheEntryPresent hasKey;

    public CacheCheckShardResponse(DiscoveryNode node, ShardId shardId, CacheEntryPresent hasKey) {
      super(shardId);
      this.node = node;
      this.hasKey = hasKey;
    }

    /**
     * @return {@link DiscoveryNode} of the node
     */
    public DiscoveryNode getNode() {
      return node;
    }

    /**
     * Stream order is shard id (read by the parent), then node, then the enum; writeTo must keep
     * the same order.
     */
    public CacheCheckShardResponse(StreamInput in) throws IOException {
      super(in);
      this.node = new DiscoveryNode(in);
      this.hasKey = in.readEnum(CacheEntryPresent.class);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      node.writeTo(out);
      out.writeEnum(hasKey);
    }
  }
}
