/*
 * Carries a map from search shard target to search context id, and targets the distinct nodes
 * named in those targets. The whole map is copied into each per-node request, and each receiving
 * node picks out its own entries. The map is written as a count followed by target and id pairs,
 * which the stream constructors read back with readMap in the same layout.
 */
package io.siren.federate.core.searchlock;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.transport.TransportRequest;

public class ReleaseSearchLockRequest extends BaseNodesRequest<ReleaseSearchLockRequest> {

	public static class ReleaseSearchLockNodeRequest extends TransportRequest {

		private Map<SearchShardTarget, Long> contextIds;

		public ReleaseSearchLockNodeRequest(StreamInput in) throws IOException {
			super(in);
			contextIds = in.readMap(SearchShardTarget::new, StreamInput::readVLong);
		}
		
		public ReleaseSearchLockNodeRequest(Map<SearchShardTarget, Long> contextIds) {
			this.contextIds = contextIds;
		}
		
		public Map<SearchShardTarget, Long> getContextIds() {
			return contextIds;
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			// The count comes first, then each key and its value as a variable-length long; this
			// must match the readMap call in the stream constructor.
			out.writeVInt(contextIds.size());
			for (SearchShardTarget shardTarget : contextIds.keySet()) {
				shardTarget.writeTo(out);
				out.writeVLong(contextIds.get(shardTarget));
			}
		}
	}

	private Map<SearchShardTarget, Long> contextIds;

	public ReleaseSearchLockRequest() {
		// Starts with no target nodes; setContextIds fills them in from the map.
		super(new String[0]);
	}

	public ReleaseSearchLockRequest(StreamInput in) throws IOException {
		super(in);
		contextIds = in.readMap(SearchShardTarget::new, StreamInput::readVLong);
	}

	public ReleaseSearchLockRequest(Map<SearchShardTarget, Long> contextIds) {
		super(nodeIds(contextIds));
		this.contextIds = contextIds;
	}

	public void setContextIds(Map<SearchShardTarget, Long> contextIds) {
		this.contextIds = contextIds;
		// The target nodes are recomputed on every set, so they always follow the current map.
		nodesIds(nodeIds(contextIds));
	}

	public Map<SearchShardTarget, Long> getContextIds() {
		return contextIds;
	}

	@Override
	public ActionRequestValidationException validate() {
		ActionRequestValidationException validationException = null;
		// A null map or any null id fails validation; every problem is added to the same exception
		// rather than stopping at the first.
		if (contextIds == null) {
			validationException = ValidateActions.addValidationError("no context ids specified", validationException);
		} else {
			for (Long contextId : contextIds.values()) {
				if (contextId == null) {
					validationException = ValidateActions.addValidationError("context id must not be null", validationException);
				}
			}
		}
		return validationException;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		super.writeTo(out);
		out.writeVInt(contextIds.size());
		for (SearchShardTarget shardTarget : contextIds.keySet()) {
			shardTarget.writeTo(out);
			out.writeVLong(contextIds.get(shardTarget));
		}
	}

	/**
	 * Example: targets on nodes n1, n1 and n2 give [n1, n2], so each node is contacted once
	 * however many shards it holds.
	 */
	private static String[] nodeIds(Map<SearchShardTarget, Long> contextIds) {
		return contextIds.keySet().stream()
				.map(shardTarget -> shardTarget.getNodeId())
				.distinct()
				.toArray(i -> new String[i]);
	}
}
