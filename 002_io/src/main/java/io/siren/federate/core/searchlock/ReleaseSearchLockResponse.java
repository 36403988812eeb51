/*
 * Aggregates release results across nodes. Each node reports how many contexts it was asked to
 * free, how many it freed and how many it did not, and the top-level response sums these into
 * broadcast-style shard counts. Node responses are serialized as a collection of their three
 * counts after the base node fields. The result renders as a shards header fragment, with a status
 * derived from the sums.
 */
package io.siren.federate.core.searchlock;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestActions;

public class ReleaseSearchLockResponse
		extends BaseNodesResponse<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse>
		implements ToXContentObject {

	public ReleaseSearchLockResponse(StreamInput in) throws IOException {
		super(in);
	}

	public ReleaseSearchLockResponse(ClusterName clusterName, List<ReleaseSearchLockNodeResponse> nodes,
			List<FailedNodeException> failures) {
		super(clusterName, nodes, failures);
	}

	/**
	 * Sums over the successful node responses only; nodes that failed outright are in the failures
	 * list and add nothing to these counts.
	 */
	public int totalShards() {
		return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
	}

	public int successfulShards() {
		return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
	}

	public int failedShards() {
		return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
	}

	public RestStatus status() {
		// Unavailable only when there was work and none of it succeeded; a total of zero counts as
		// OK. Example: nodes reporting (total, ok, failed) of (3, 2, 1) and (2, 0, 2) sum to 5, 2
		// and 3, giving OK.
		if (successfulShards() == 0 && totalShards() > 0) {
			return RestStatus.SERVICE_UNAVAILABLE;
		}
		return RestStatus.OK;
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
		// Skipped is always written as 0, and no per-shard failure details are passed, only the
		// counts.
		RestActions.buildBroadcastShardsHeader(builder, params, totalShards(), successfulShards(), 0, failedShards(),
				null);
		return builder;
	}

	@Override
	public boolean isFragment() {
		// Rendered as a fragment, so the caller wraps it inside its own object.
		return true;
	}

	@Override
	protected List<ReleaseSearchLockNodeResponse> readNodesFrom(StreamInput in) throws IOException {
		// Each entry is read through readResponse. The layout must match writeCollection below.
		return in.readCollectionAsList(ReleaseSearchLockNodeResponse::readResponse);
	}

	@Override
	protected void writeNodesTo(StreamOutput out, List<ReleaseSearchLockNodeResponse> nodes) throws IOException {
		out.writeCollection(nodes);
	}

	public static class ReleaseSearchLockNodeResponse extends BaseNodeResponse {

		private int totalShards;

		private int successfulShards;

		private int failedShards;

		public ReleaseSearchLockNodeResponse(StreamInput in) throws IOException {
			super(in);
			totalShards = in.readVInt();
			successfulShards = in.readVInt();
			failedShards = in.readVInt();
		}

		public ReleaseSearchLockNodeResponse(DiscoveryNode node, int totalShards, int successfulShards, int failedShards) {
			super(node);
			this.totalShards = totalShards;
			this.successfulShards = successfulShards;
			this.failedShards = failedShards;
		}

		public int getTotalShards() {
			return totalShards;
		}

		public int getSuccessfulShards() {
			return successfulShards;
		}

		public int getFailedShards() {
			return failedShards;
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			// The order total, successful, failed must match the stream constructor.
			out.writeVInt(totalShards);
			out.writeVInt(successfulShards);
			out.writeVInt(failedShards);
		}

		public static ReleaseSearchLockNodeResponse readResponse(StreamInput in) throws IOException {
			return new ReleaseSearchLockNodeResponse(in);
		}
	}
}
