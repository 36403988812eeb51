/*
 * Gathers the per-node results of pit cache creation into cluster totals and renders them as a
 * broadcast shards header. Each node response carries three shard counts, serialised as
 * variable-length ints in a fixed order. The outer response sums these counts over the node
 * responses it holds. Failed nodes are kept as FailedNodeException entries and add nothing to the
 * sums.
 */
package io.siren.federate.core.action.search.cache.pit;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class CachePitContextResponse extends BaseNodesResponse<CachePitContextResponse.CachePitContextNodeResponse>
		implements ToXContentObject {

	public CachePitContextResponse(final ClusterName clusterName, final List<CachePitContextNodeResponse> nodes,
			final List<FailedNodeException> failures) {
		super(clusterName, nodes, failures);
	}

	public int getTotalShards() {
		// Recomputed from the node list on each call; the other two getters work the same way.
		return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
	}

	public int getSuccessfulShards() {
		return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
	}

	public int getFailedShards() {
		return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
	}

	public RestStatus getStatus() {
		// Example: 3 shards with 0 successes gives SERVICE_UNAVAILABLE, while 0 shards, or any
		// success, gives OK.
		return getSuccessfulShards() == 0 && getTotalShards() > 0 ? RestStatus.SERVICE_UNAVAILABLE : RestStatus.OK;
	}

	@Override
	public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
		builder.startObject();
		// The skipped count is always 0 and no failure list is passed, so the header shows only
		// the counts.
		RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0,
				getFailedShards(), null);
		builder.endObject();
		return builder;
	}

	@Override
	protected List<CachePitContextNodeResponse> readNodesFrom(final StreamInput in) throws IOException {
		// Reads node responses with the stream constructor below, the mirror of writeNodesTo.
		return in.readCollectionAsList(CachePitContextNodeResponse::new);
	}

	@Override
	protected void writeNodesTo(final StreamOutput out, final List<CachePitContextNodeResponse> nodes) throws IOException {
		out.writeCollection(nodes);
	}

	public static class CachePitContextNodeResponse extends BaseNodeResponse {

		private final int totalShards;
		private final int successfulShards;
		private final int failedShards;

		public CachePitContextNodeResponse(final DiscoveryNode node, final int totalShards, final int successfulShards,
				final int failedShards) {
			super(node);
			this.totalShards = totalShards;
			this.successfulShards = successfulShards;
			this.failedShards = failedShards;
		}

		/**
		 * Reads total, successful and failed in the order writeTo writes them.
		 */
		public CachePitContextNodeResponse(final StreamInput in) throws IOException {
			super(in);
			totalShards = in.readVInt();
			successfulShards = in.readVInt();
			failedShards = in.readVInt();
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
		public void writeTo(final StreamOutput out) throws IOException {
			super.writeTo(out);
			out.writeVInt(totalShards);
			out.writeVInt(successfulShards);
			out.writeVInt(failedShards);
		}

	}

}
