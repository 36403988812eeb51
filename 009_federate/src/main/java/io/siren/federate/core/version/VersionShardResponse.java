/*
 * Carries one shard's version back to the node that gathers the broadcast responses.
 */
package io.siren.federate.core.version;

import java.io.IOException;

import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

/**
 * The version of one shard.
 */
public class VersionShardResponse extends BroadcastShardResponse {

    private final long version;

    public VersionShardResponse(ShardId shardId, long version) {
        super(shardId);
        this.version = version;
    }

    public VersionShardResponse(StreamInput in) throws IOException {
        super(in);
        // The version is read after the base shard fields, in the order writeTo writes them.
        // Changing only one side breaks the wire format.
        this.version = in.readLong();
    }

    public long getVersion() {
        return version;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(version);
    }
}
