/*
 * Gathers per-shard fingerprints from a broadcast and reduces them to one long. The coordinator
 * builds it with counts and failures, then adds the successful ShardResponses; computeFingerprint
 * sorts them by shard id before hashing, so the result does not depend on the order in which
 * shards answered.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.codec.ByteCodec;
import io.siren.federate.core.codec.hash.XxHash64Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

public class FingerprintResponse extends BroadcastResponse {

    /**
     * Filled after construction through addShardResponses; computeFingerprint reorders it in
     * place.
     */
    private final List<ShardResponse> shardResponses;

    public FingerprintResponse(int totalShards, int successfulShards, int failedShards,
            List<DefaultShardOperationFailedException> shardFailures) {
        super(totalShards, successfulShards, failedShards, shardFailures);
        this.shardResponses = new ArrayList<>();
    }

    public FingerprintResponse(StreamInput in) throws IOException {
        super(in);
        this.shardResponses = in.readList(ShardResponse::new);
    }

    /**
     * Packs each shard's long into 8 bytes at offset i * 8 in shard order, then hashes the whole
     * buffer with seed 0; three shards give a 24-byte buffer, and no shards give an empty one that
     * is still hashed.
     */
    public long computeFingerprint() {
        byte[] bytes = new byte[shardResponses.size() * 8];
        // Need to sort the list of shard responses to have the same order between the different calls.
        shardResponses.sort(Comparator.comparing(ShardResponse::getShardId));
        for (int i = 0; i< shardResponses.size(); i++) {
            ShardResponse shardResponse = shardResponses.get(i);
            ByteCodec.putLong(shardResponse.getShardFingerprint(), bytes, i * 8);
        }
        return XxHash64Utils.hash(bytes, 0, bytes.length, 0L);
    }

    /**
     * Appends without deduplication, so adding the same response twice counts it twice in the
     * fingerprint.
     */
    public void addShardResponses(List<ShardResponse> shardResponses) {
        this.shardResponses.addAll(shardResponses);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(shardResponses);
    }

    /**
     * One shard's answer: its id plus the fingerprint computed from its segments, written as a
     * long after the base fields.
     */
    public static class ShardResponse extends BroadcastShardResponse {

        private final long shardFingerprint;

        public ShardResponse(ShardId shardId, long shardFingerprint) {
            super(shardId);
            this.shardFingerprint = shardFingerprint;
        }

        public ShardResponse(StreamInput in) throws IOException {
            super(in);
            this.shardFingerprint = in.readLong();
        }

        public long getShardFingerprint() {
            return shardFingerprint;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeLong(shardFingerprint);
        }

    }

}
