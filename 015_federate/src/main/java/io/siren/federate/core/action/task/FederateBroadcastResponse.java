/*
 * Abstract base response for federate broadcast actions. It is built from total, successful and
 * failed shard counts plus shard failures, and it renders as an object that holds only the
 * standard broadcast shards header. Subclasses supply the TaskStats values. ShardResponse is the
 * matching per-shard base, which must also provide TaskStats.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.xcontent.StatusToXContentObject;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A base abstract response for broadcast requests.
 */
public abstract class FederateBroadcastResponse extends BroadcastResponse implements TaskStats, StatusToXContentObject {

    protected FederateBroadcastResponse(int totalShards, int successfulShards, int failedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
    }

    protected FederateBroadcastResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        writeShardsHeader(builder, params);
        builder.endObject();
        return builder;
    }

    /**
     * Writes the broadcast shards header with the skipped count fixed at 0. A subclass that writes
     * its own object can call this to reuse the header; the builder is returned for chaining.
     */
    public XContentBuilder writeShardsHeader(XContentBuilder builder, ToXContent.Params params) throws IOException {
        RestActions.buildBroadcastShardsHeader(
                builder,
                params,
                getTotalShards(),
                getSuccessfulShards(),
                0,
                getFailedShards(),
                getShardFailures()
        );
        return builder;
    }

    public abstract static class ShardResponse extends BroadcastShardResponse implements TaskStats {
        protected ShardResponse(ShardId shardId) {
            super(shardId);
        }

        protected ShardResponse(StreamInput in) throws IOException {
            super(in);
        }
    }
}
