/*
 * Gathers the outcome of creating a search lock across shards: broadcast counts, per-shard results
 * and, once resolved, alias filters keyed by string. Each shard result pairs the search context id
 * opened on that shard with the node and shard it lives on. getSearchLock turns the collected
 * shard results into a SearchLock. Rendering writes only the shard-count header, as a fragment
 * inside an object the caller opens.
 */
package io.siren.federate.core.action.search.lock;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.siren.federate.core.action.support.FederateBroadcastResponse;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class CreateSearchLockResponse extends  FederateBroadcastResponse<CreateSearchLockResponse.CreateSearchLockShardResponse> {

    /**
     * Appears only in the rendered shard header and is not among the counts passed to the parent
     * constructor.
     */
    private final int skippedShards;

    /**
     * Stays null until setAliasFilters is called, so readers must handle null when filters were
     * never resolved.
     */
    private Map<String, AliasFilter> aliasFilters = null;

    public CreateSearchLockResponse(int totalShards, int successfulShards, int failedShards, int skippedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        this.skippedShards = skippedShards;
    }

    public void setAliasFilters(Map<String, AliasFilter> aliasFilters) {
        this.aliasFilters = Objects.requireNonNull(aliasFilters, "Alias filters must have been resolved");
    }

    public Map<String, AliasFilter> getAliasFilters() {
        return this.aliasFilters;
    }

    @Override
    public boolean isFragment() {
        return true;
    }

    public SearchLock getSearchLock() {
        // Builds a new SearchLock from the shard results on every call rather than caching one.
        return new SearchLock(this.shardResponses);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // skippedShards is passed separately because the parent constructor takes only the total,
        // successful and failed counts.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), skippedShards, getFailedShards(),
                getShardFailures());
        return builder;
    }

    public static class CreateSearchLockShardResponse  extends BroadcastShardResponse {

        private final SearchLock.LockedShard nodeShard;
        private final ShardSearchContextId contextId;

        public CreateSearchLockShardResponse(String nodeId, ShardId shardId, ShardSearchContextId contextId) {
            super(shardId);
            this.contextId = contextId;
            // The node id is kept only inside the locked-shard pair, which is serialized along
            // with the context id.
            this.nodeShard = new SearchLock.LockedShard(nodeId, shardId);
        }

        public CreateSearchLockShardResponse(StreamInput in) throws IOException {
            super(in);
            this.contextId = new ShardSearchContextId(in);
            this.nodeShard = new SearchLock.LockedShard(in);
        }

        public SearchLock.LockedShard getNodeShard() {
            return nodeShard;
        }

        public ShardSearchContextId getContextId() {
            return contextId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The context id is written before the locked shard, the same order the stream
            // constructor reads them.
            super.writeTo(out);
            contextId.writeTo(out);
            nodeShard.writeTo(out);
        }
    }
}
