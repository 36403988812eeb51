/*
 * Gathers each node's outcome of caching a pit context into one response. A node answer carries
 * only three shard counts. The outer response sums them across nodes to derive its REST status and
 * the broadcast shards header it renders, while the base class keeps the node failures. Node
 * answers are read and written as a list, each in a fixed field order.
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

public class CreatePitCacheResponse extends
        BaseNodesResponse<CreatePitCacheResponse.CreatePitCacheNodeResponse> implements ToXContentObject {

    public CreatePitCacheResponse(final ClusterName clusterName,
            final List<CreatePitCacheNodeResponse> nodes, final List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public CreatePitCacheResponse(final StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Each getter sums one counter over the node answers; a node that failed outright has no
     * answer and adds nothing.
     */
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
     * Reports 503 only when some shard was attempted and none succeeded; for example, nodes with 2
     * and 1 shards that all failed give total 3 and successful 0. Any single success, or no shards
     * at all, yields OK.
     */
    public RestStatus status() {
        if (getSuccessfulShards() == 0 && getTotalShards() > 0) {
            return RestStatus.SERVICE_UNAVAILABLE;
        }
        return RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
            throws IOException {
        builder.startObject();
        // Writes the total, successful and failed counts; skipped is fixed at 0 and no per-shard
        // failure details are included.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(),
                getSuccessfulShards(), 0, getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    @Override
    protected List<CreatePitCacheNodeResponse> readNodesFrom(final StreamInput in)
            throws IOException {
        // Must mirror writeNodesTo, since both use the node answer's own stream form.
        return in.readCollectionAsList(CreatePitCacheNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<CreatePitCacheNodeResponse> nodes)
            throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * One node's tally of lock entries: total counts every entry visited, split between successful
     * and failed.
     */
    public static class CreatePitCacheNodeResponse extends BaseNodeResponse {

        private final int totalShards;

        private final int successfulShards;

        private final int failedShards;

        public CreatePitCacheNodeResponse(final DiscoveryNode node,
                final int totalShards, final int successfulShards, final int failedShards) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
        }

        /**
         * Reads the counts as variable-length ints after the base node fields, in the order
         * writeTo writes them.
         */
        public CreatePitCacheNodeResponse(final StreamInput in) throws IOException {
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
