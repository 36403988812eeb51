/*
 * Gathers each node's shard counts from a pit cache creation and reports their sums. Each
 * NodeResponse holds three counts written as variable-length ints. The outer response adds them
 * over the nodes that answered, derives a REST status from the sums and renders them as the
 * standard _shards header. Nodes that failed outright appear only in the failures list and add
 * nothing to the counts.
 */
package io.siren.federate.core.action.cache.pit;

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

public class CreatePitCacheResponse extends BaseNodesResponse<CreatePitCacheResponse.NodeResponse> implements ToXContentObject {

    public CreatePitCacheResponse(ClusterName clusterName, List<NodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public CreatePitCacheResponse(StreamInput in) throws IOException {
        super(in);
    }

    public int getTotalShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getTotalShards()).sum();
    }

    public int getSuccessfulShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getSuccessfulShards()).sum();
    }

    public int getFailedShards() {
        return getNodes().stream().mapToInt(rsp -> rsp.getFailedShards()).sum();
    }

    /**
     * Unavailable only when shards existed and none succeeded. Nodes reporting total 5 and
     * successful 0 give 503, while total 0, or total 5 with successful 1, gives OK.
     */
    public RestStatus getStatus() {
        if (getSuccessfulShards() == 0 && getTotalShards() > 0) {
            return RestStatus.SERVICE_UNAVAILABLE;
        }
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The skipped count is fixed at 0, and per-shard failures are given only as a number, not
        // listed.
        builder.startObject();
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0,
                getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    /**
     * Must mirror writeNodesTo: a counted list of NodeResponse, each read by its stream
     * constructor.
     */
    @Override
    protected List<NodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readCollectionAsList(NodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * Counts for one node. As built by TransportCreatePitCacheAction, successful plus failed
     * always equals total.
     */
    public static class NodeResponse extends BaseNodeResponse {

        private final int totalShards;
        private final int successfulShards;
        private final int failedShards;

        public NodeResponse(DiscoveryNode node, int totalShards, int successfulShards, int failedShards) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
        }

        public NodeResponse(StreamInput in) throws IOException {
            super(in);
            // Read back in the same order writeTo emits them.
            this.totalShards = in.readVInt();
            this.successfulShards = in.readVInt();
            this.failedShards = in.readVInt();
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
