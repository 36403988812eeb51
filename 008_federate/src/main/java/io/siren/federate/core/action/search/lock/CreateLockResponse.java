/*
 * Gathers the per-shard results of lock creation, where each shard response pairs a search context
 * id with a shard key made of node id and shard id. The outer response adds a skipped-shard count
 * to the base totals and turns the collected shard responses into a SearchLocks map. Its JSON form
 * is only the broadcast shards header, written as a fragment.
 */
package io.siren.federate.core.action.search.lock;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.core.action.support.BroadcastShardsResponse;

public class CreateLockResponse extends BroadcastShardsResponse<CreateLockResponse.CreateLockShardResponse> {

    private final int skippedShards;

    public CreateLockResponse(int totalShards, int successfulShards, int failedShards, int skippedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        this.skippedShards = skippedShards;
    }

    /**
     * The skipped count is read after everything the base class reads, mirroring writeTo, which
     * writes it after the base fields.
     */
    public CreateLockResponse(StreamInput in) throws IOException {
        super(in);
        skippedShards = in.readVInt();
    }

    @Override
    protected List<CreateLockShardResponse> readShardResponses(StreamInput in) throws IOException {
        return in.readCollectionAsList(CreateLockShardResponse::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeVInt(skippedShards);
    }

    /**
     * Because this is a fragment, toXContent writes no enclosing object, and the caller must open
     * and close one around it.
     */
    @Override
    public boolean isFragment() {
        return true;
    }

    /**
     * Builds a fresh SearchLocks on every call from the shard responses held by the base class;
     * two responses with the same node and shard collapse into one entry, and the later one wins.
     */
    public SearchLocks getSearchLocks() {
        return new SearchLocks(shardResponses);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), skippedShards,
                getFailedShards(), getShardFailures());
        return builder;
    }

    /**
     * Response from each individual shard
     */
    public static class CreateLockShardResponse extends BroadcastShardResponse {
        private final SearchLocks.SearchLockShard searchLockShard;
        private final ShardSearchContextId contextId;

        /**
         * The shard key is built from nodeId together with shardId, so this node id becomes part
         * of the key that SearchLocks lookups must match.
         */
        public CreateLockShardResponse(String nodeId, ShardId shardId, ShardSearchContextId contextId) {
            super(shardId);
            this.contextId = contextId;
            this.searchLockShard = new SearchLocks.SearchLockShard(nodeId, shardId);
        }

        /**
         * Reads the context id before the shard key, the same order in which writeTo writes them.
         */
        public CreateLockShardResponse(StreamInput in) throws IOException {
            super(in);
            this.contextId = new ShardSearchContextId(in);
            this.searchLockShard = new SearchLocks.SearchLockShard(in);
        }

        public SearchLocks.SearchLockShard getSearchLockShard() {
            return searchLockShard;
        }

        public ShardSearchContextId getContextId() {
            return contextId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            contextId.writeTo(out);
            searchLockShard.writeTo(out);
        }
    }
}
