/*
 * Carries the result of the prefilter broadcast: the names of the indices that can still match a
 * search, plus the shard counts and failures of a broadcast response. Each shard answers with a
 * ShardResponse that holds a single can-match flag. The index names are passed in as a collection
 * and stored as an array. They travel after the base fields on the wire and appear as an "indices"
 * array in the body.
 */
package io.siren.federate.core.action.prefilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Answer of the planner prefilter: the indices that can match the search request.
 */
public class PrefilterResponse extends BroadcastResponse {

    private final String[] indices;

    public PrefilterResponse(Collection<String> indices) {
        // Reports zero total, successful and failed shards and no shard failures.
        this(indices, 0, 0, 0, null);
    }

    /**
     * The indices with a shard that can match, and the counts of the shards that were asked.
     */
    public PrefilterResponse(Collection<String> indices, int totalShards, int successfulShards, int failedShards,
                             List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        // The collection is copied into an array, so later changes to the collection do not reach
        // the response.
        this.indices = indices.toArray(String[]::new);
    }

    public PrefilterResponse(StreamInput in) throws IOException {
        super(in);
        // Read after the base fields, in the same order writeTo writes them.
        this.indices = in.readStringArray();
    }

    public String[] getIndices() {
        return indices;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(indices);
    }

    @Override
    protected void addCustomXContentFields(XContentBuilder builder, Params params) throws IOException {
        // Added to the body the base class builds, next to its shard counts.
        builder.array("indices", indices);
    }

    /**
     * Whether the query of the request can match documents of one shard.
     */
    public static class ShardResponse extends BroadcastShardResponse {

        private final boolean canMatch;

        public ShardResponse(ShardId shardId, boolean canMatch) {
            super(shardId);
            this.canMatch = canMatch;
        }

        public ShardResponse(StreamInput in) throws IOException {
            super(in);
            // Read after the shard id that the base constructor reads, matching writeTo.
            this.canMatch = in.readBoolean();
        }

        public boolean canMatch() {
            return canMatch;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeBoolean(canMatch);
        }
    }
}
