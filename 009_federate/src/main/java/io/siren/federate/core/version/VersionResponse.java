/*
 * Carries the per-shard versions returned by a broadcast version request. It serializes them after
 * the standard shard counts and folds them into one combined number when rendered as JSON.
 */
package io.siren.federate.core.version;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.action.RestActions;

/**
 * The response of a version request, holding the version of each shard.
 *
 *
 */
public class VersionResponse extends BroadcastResponse implements ToXContentObject {

    /**
     * Not final, because computeVersion reorders this list in place.
     */
    private List<VersionShardResponse> shards;

    /**
     * Reads the shard counts first and the shard list second, the same order writeTo uses.
     */
    VersionResponse(StreamInput in) throws IOException {
        super(in);
        shards = in.readCollectionAsList(VersionShardResponse::new);
    }

    VersionResponse(List<VersionShardResponse> shards, int totalShards, int successfulShards, int failedShards, List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        this.shards = shards;
    }

    /** Compute version aka hash of all the shards version
     * Sorts the shard responses in place by index and shard id
     */
    public long computeVersion() {
        // Sorting first makes the combined value independent of the order in which shard replies
        // arrived; shards of the same index are ordered by shard number.
        Collections.sort(this.shards, (o1, o2) -> {
                int c = o1.getIndex().compareTo(o2.getIndex());
                if (c == 0) {
                    c = Integer.compare(o1.getShardId().id(), o2.getShardId().id());
                }
                return c;
        });
        // Folds the versions as version = 31 * version + v, starting from 1. Versions 5 then 7
        // give 31 * (31 + 5) + 7 = 1123, an empty list gives 1, and long overflow wraps without
        // error.
        long version = 1;
        for (VersionShardResponse shard : shards) {
            version = 31 * version + shard.getVersion();
        }
        return version;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Must stay in step with the stream constructor: counts first, then the shard list.
        super.writeTo(out);
        out.writeCollection(shards);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        // The 0 fills the skipped-shards count, which this response does not track.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0, getFailedShards(), getShardFailures());
        // Rendering calls computeVersion, so it also reorders the shard list.
        builder.field(Fields.VERSION, computeVersion());
        builder.endObject();
        return builder;
    }

    static final class Fields {
        static final String VERSION = "version";
    }
}
