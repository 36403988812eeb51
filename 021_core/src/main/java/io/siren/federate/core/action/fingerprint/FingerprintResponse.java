/*
 * Gathers per-shard fingerprints from a broadcast and folds them into one 64-bit value.
 * computeFingerprint sorts the shard responses by shard id, packs each shard's long into a byte
 * array in that order and hashes the array with XxHash64 using seed 0. Because of the sort, the
 * result does not depend on the order in which shards answered.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.action.support.FederateBroadcastResponse;
import io.siren.federate.core.support.ByteArrayCodecs;
import io.siren.federate.core.support.hash.XxHash64Util;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

public class FingerprintResponse
		extends FederateBroadcastResponse<FingerprintResponse.FingerprintShardResponse> {
	public FingerprintResponse(int totalShards, int successfulShards, int failedShards,
			int skippedShards, List<DefaultShardOperationFailedException> shardFailures) {
		super(totalShards, successfulShards, failedShards, shardFailures);
	}

	/**
	 * A response without shards, for indices whose data Elasticsearch does not hold.
	 */
	public static FingerprintResponse create() throws IOException {
		return new FingerprintResponse(0, 0, 0, 0, java.util.Collections.emptyList());
	}

	public long computeFingerprint() {
		// Eight bytes per shard; for example, three shards give a 24-byte array with shard i's
		// value at offset 8*i.
		final byte[] bytes = new byte[Long.BYTES * shardResponses.size()];
		// Sorts the stored list in place, which fixes the byte layout before packing.
		shardResponses.sort(Comparator.comparing(BroadcastShardResponse::getShardId));
		for (int i = 0; i < shardResponses.size(); i++) {
			final FingerprintShardResponse shardResponse = shardResponses.get(i);
			ByteArrayCodecs.putLong(shardResponse.getShardFingerprint(), bytes, Long.BYTES * i);
		}
		// With no shard responses, as in create(), the hash is taken over an empty array.
		return XxHash64Util.hash(bytes, 0, bytes.length, 0L);
	}

	public static class FingerprintShardResponse extends BroadcastShardResponse {
		/**
		 * The value computed for one shard by the transport action; it is written as a single long
		 * after the base shard fields.
		 */
		private final long shardFingerprint;

		public FingerprintShardResponse(ShardId shardId, long shardFingerprint) {
			super(shardId);
			this.shardFingerprint = shardFingerprint;
		}

		public FingerprintShardResponse(StreamInput in) throws IOException {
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
