/*
 * Per-shard part of a version request, tying one shard id to the broadcast request it came from.
 */
package io.siren.federate.core.version;

import java.io.IOException;

import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.shard.ShardId;

/**
 * Asks one shard for its version.
 */
public class VersionShardRequest extends BroadcastShardRequest {

    public VersionShardRequest(ShardId shardId, VersionRequest request) {
        super(shardId, request);
    }

    /**
     * Rebuilds the request from the transport stream on the node that holds the shard.
     */
    public VersionShardRequest(StreamInput in) throws IOException {
        super(in);
    }
}
