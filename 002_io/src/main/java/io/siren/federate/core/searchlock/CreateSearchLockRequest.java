package io.siren.federate.core.searchlock;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.shard.ShardId;

/**
 * Broadcast request to lock one copy of each shard of the given indices; the preference decides
 * which copies are picked.
 */
public class CreateSearchLockRequest extends BroadcastRequest<CreateSearchLockRequest> {

	/**
	 * Sent to the node holding the chosen copy. The stream constructor is for reading from the
	 * stream.
	 */
	public static class CreateSearchLockShardRequest extends BroadcastShardRequest {

		public CreateSearchLockShardRequest(StreamInput in) throws IOException {
			super(in);
		}

		public CreateSearchLockShardRequest(ShardId shardId, CreateSearchLockRequest request) {
			super(shardId, request);
		}
	}

	private String preference;

	public CreateSearchLockRequest() {
	}

	public CreateSearchLockRequest(String... indices) {
		super(indices);
	}

	public CreateSearchLockRequest(StreamInput in) throws IOException {
		super(in);
		preference = in.readOptionalString();
	}

	/**
	 * The preference used to pick the shard copies to lock.
	 */
	public String getPreference() {
		return preference;
	}

	/**
	 * The preference used to pick the shard copies to lock.
	 */
	public void setPreference(String preference) {
		this.preference = preference;
	}

	@Override
	public ActionRequestValidationException validate() {
		// Collects every problem instead of stopping at the first. Each null index adds its own
		// error, and a null array or null options also fail.
		ActionRequestValidationException validationException = null;
		if (indices == null) {
			validationException = ValidateActions.addValidationError("no indices specified", validationException);
		} else {
			for (String index : indices) {
				if (index == null) {
					validationException = ValidateActions.addValidationError("index must not be null", validationException);
				}
			}
		}
		if (indicesOptions() == null) {
			validationException = ValidateActions.addValidationError("no indicesOptions specified", validationException);
		}
		return validationException;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		// The preference follows the parent fields, and the stream constructor must read it in the same place.
		// Optional encoding lets a null preference round-trip.
		super.writeTo(out);
		out.writeOptionalString(preference);
	}
}
