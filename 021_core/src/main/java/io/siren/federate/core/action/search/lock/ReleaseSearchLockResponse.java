/*
 * Aggregates per-node release results into cluster-wide shard counts and an HTTP-style status.
 * Each node response carries its own total, successful and failed shard counts, and the getters
 * sum them over the nodes that answered. Nodes that failed outright appear only in failures and
 * add nothing to the shard counts. The aggregate response refuses to be read or written as a
 * stream, while the per-node response serializes its three counts.
 */
package io.siren.federate.core.action.search.lock;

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

public class ReleaseSearchLockResponse extends BaseNodesResponse<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> implements ToXContentObject {

    public ReleaseSearchLockResponse(ClusterName clusterName, List<ReleaseSearchLockNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public ReleaseSearchLockResponse(StreamInput in) throws IOException {
        super(in);
        // The parent constructor runs first and then this throws, so the aggregate can never be
        // rebuilt from a stream.
        throw new UnsupportedOperationException("ReleaseSearchLockResponse cannot be serialized");
    }

    public int getTotalShards() {
        // Sums over responding nodes only; with no responding nodes every count here is 0.
        return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
    }

    public int getSuccessfulShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
    }

    public int getFailedShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
    }

    /**
     * The number of nodes that failed to release their contexts.
     */
    public int getFailureCount() {
        return failures().size();
    }

    public RestStatus getStatus() {
        // Unavailable only when some shards were targeted and none released: a total of 4 with 0
        // successful gives SERVICE_UNAVAILABLE, while a total of 0, for example when every node
        // failed, gives OK.
        return (getSuccessfulShards() == 0 && getTotalShards() > 0)
                ? RestStatus.SERVICE_UNAVAILABLE
                : RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // Skipped shards are always reported as 0 and no per-shard failures are listed, since node
        // responses hold only counts.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0, getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    @Override
    protected List<ReleaseSearchLockNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        throw new UnsupportedOperationException("ReleaseSearchLockResponse cannot be serialized");
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ReleaseSearchLockNodeResponse> nodes) throws IOException {
        throw new UnsupportedOperationException("ReleaseSearchLockResponse cannot be serialized");
    }

    public static class ReleaseSearchLockNodeResponse extends BaseNodeResponse {
        private final int totalShards;
        private final int successfulShards;
        private final int failedShards;

        public ReleaseSearchLockNodeResponse(DiscoveryNode node, int totalShards, int successfulShards, int failedShards) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
        }

        public ReleaseSearchLockNodeResponse(StreamInput in) throws IOException {
            super(in);
            // The three counts are read in the same order writeTo writes them; reordering either
            // side corrupts decoding.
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
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(totalShards);
            out.writeVInt(successfulShards);
            out.writeVInt(failedShards);
        }
    }

}
