/*
 * Collects the per-node results of releasing search locks, where each node response reports total,
 * successful and failed shard counts. The outer response sums those counts over the node responses
 * in getNodes, and nodes listed as failures add nothing to the totals. The same sums drive the
 * REST status and the shards header written by toXContent.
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

/**
 * Returns the number of contexts that were released.
 */
public class ReleaseLockResponse extends BaseNodesResponse<ReleaseLockResponse.ReleaseLockNodeResponse>
        implements ToXContentObject {
    public ReleaseLockResponse(ClusterName clusterName,
                                    List<ReleaseLockNodeResponse> nodes,
                                    List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public ReleaseLockResponse(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Sums over getNodes only; for example, node responses reporting 3 and 2 shards give 5.
     */
    public int getTotalShards() {
        return getNodes().stream().mapToInt(ReleaseLockNodeResponse::getTotalShards).sum();
    }

    public int getSuccessfulShards() {
        return getNodes().stream().mapToInt(ReleaseLockNodeResponse::getSuccessfulShards).sum();
    }

    public int getFailedShards() {
        return getNodes().stream().mapToInt(ReleaseLockNodeResponse::getFailedShards).sum();
    }

    /**
     * Returns 503 only when shards were targeted and none succeeded: 4 total and 0 successful
     * gives SERVICE_UNAVAILABLE, while 0 total gives OK because nothing was attempted.
     */
    public RestStatus getStatus() {
        // If we were unable to access any context, return a 503.
        return getSuccessfulShards() == 0 && getTotalShards() > 0 ? RestStatus.SERVICE_UNAVAILABLE : RestStatus.OK;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Unlike the create response, which is a fragment, this one opens and closes its own
        // object.
        builder.startObject();
        // Skipped is passed as 0 and the failure list as null, so the output carries counts
        // without per-shard reasons.
        RestActions.buildBroadcastShardsHeader(builder, params, getTotalShards(), getSuccessfulShards(), 0, getFailedShards(), null);
        builder.endObject();
        return builder;
    }

    /**
     * Node responses travel as a plain list; this and writeNodesTo must stay symmetric with
     * ReleaseLockNodeResponse's stream constructor and writeTo.
     */
    @Override
    protected List<ReleaseLockNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readCollectionAsList(ReleaseLockNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ReleaseLockNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    public static class ReleaseLockNodeResponse extends BaseNodeResponse {
        private final int totalShards;
        private final int successfulShards;
        private final int failedShards;


        public ReleaseLockNodeResponse(DiscoveryNode node, int totalShards, int successfulShards, int failedShards) {
            super(node);
            this.totalShards = totalShards;
            this.successfulShards = successfulShards;
            this.failedShards = failedShards;
        }

        /**
         * Reads the three counts in the order writeTo writes them: total, successful, failed.
         */
        public ReleaseLockNodeResponse(StreamInput in) throws IOException {
            super(in);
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
