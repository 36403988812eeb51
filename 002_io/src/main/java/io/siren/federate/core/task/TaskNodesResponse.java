/*
 * Combines the per-node results of a task run and reports cluster-wide totals by summing each
 * node's completed, failed, cancelled and pending counts. It renders as one JSON object holding
 * the cluster name, a "nodes" object keyed by node id, and an "exceptions" object that appears
 * only when some nodes failed. Each node adds its own fields through toXContentBody, which writes
 * into an object already opened for it.
 */
package io.siren.federate.core.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TaskNodesResponse<Response extends TaskNodesResponse.TaskNodeResponse> extends BaseNodesResponse<Response> implements TaskCounts, ToXContentObject {

    protected TaskNodesResponse() {
    }

    protected TaskNodesResponse(ClusterName clusterName, List<Response> nodes, List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    @Override
    public long getCompletedCount() {
        // Sums over the successful node responses only, since failures are kept apart; an empty
        // node list gives 0. The other three totals work the same way.
        return getNodes().stream().mapToLong(res -> res.getCompletedCount()).sum();
    }

    @Override
    public long getFailedCount() {
        return getNodes().stream().mapToLong(res -> res.getFailedCount()).sum();
    }
    @Override
    public long getCancelledCount() {
        return getNodes().stream().mapToLong(res -> res.getCancelledCount()).sum();
    }
    @Override
    public long getPendingCount() {
        return getNodes().stream().mapToLong(res -> res.getPendingCount()).sum();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        writeNodes(builder, params);
        builder.endObject();
        return builder;
    }

    /**
     * Protected so subclasses can reuse it; it writes fields into an object the caller has already
     * opened.
     */
    protected XContentBuilder writeNodes(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field("cluster_name", this.getClusterName().value());
        builder.startObject("nodes");
        for (Response node : getNodes()) {
            // The node id is the key, and the node name is written before the subclass's body
            // fields.
            builder.startObject(node.getNode().getId());
            builder.field("name", node.getNode().getName());
            // The builder returned by the node is the one used from here on.
            builder = node.toXContentBody(builder, params);
            builder.endObject();
        }
        builder.endObject();
        // Each failure is written under its node id, so a node shows up either under "nodes" or
        // under "exceptions".
        if (hasFailures()) {
            builder.startObject("exceptions");
            for (FailedNodeException exception : failures()) {
                builder.startObject(exception.nodeId());
                exception.toXContent(builder, params);
                builder.endObject();
            }
            builder.endObject();
        }
        return builder;
    }


    public static abstract class TaskNodeResponse extends BaseNodeResponse implements TaskCounts {

        protected TaskNodeResponse() {
        }

        protected TaskNodeResponse(DiscoveryNode node) {
            super(node);
        }

        /**
         * Called between the node's startObject and endObject, after the "name" field, so it must
         * write bare fields and leave the enclosing object open.
         */
        public abstract XContentBuilder toXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException;
    }
}
