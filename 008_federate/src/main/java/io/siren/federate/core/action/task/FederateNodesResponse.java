/*
 * Base nodes response whose progress metrics are sums over the successful node responses and whose
 * JSON lists each node under its id. Failed nodes are kept by BaseNodesResponse as
 * FailedNodeException entries; they add nothing to the metrics and appear only in an exceptions
 * object. Subclasses provide each node's own fields through NodeResponse.writeNode.
 */
package io.siren.federate.core.action.task;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class FederateNodesResponse<Response extends FederateNodesResponse.NodeResponse>
        extends BaseNodesResponse<Response>
        implements TaskMetrics, ToXContentObject  {

    protected FederateNodesResponse(ClusterName clusterName, List<Response> nodes, List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    protected FederateNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public long getTaskCount() {
        // Only nodes that answered are summed: with node counts 2 and 4 the result is 6, and with
        // no nodes it is 0.
        return this.getNodes().stream().mapToLong(res -> res.getTaskCount()).sum();
    }

    @Override
    public long getCompletedCount() {
        return this.getNodes().stream().mapToLong(res -> res.getCompletedCount()).sum();
    }

    @Override
    public long getRunningCount() {
        return this.getNodes().stream().mapToLong(res -> res.getRunningCount()).sum();
    }

    @Override
    public long getPendingCount() {
        return this.getNodes().stream().mapToLong(res -> res.getPendingCount()).sum();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();

        writeNodes(builder, params);

        builder.endObject();

        return builder;
    }

    private XContentBuilder writeNodes(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Simplified `ToXContentFragment#toXContent`
        // which should normally be used inside start and end object.
        builder.field("cluster_name", this.getClusterName().value());
        // Produces "nodes": {"<node id>": {"name": ..., fields from writeNode}}, with one entry
        // per responding node.
        builder.startObject("nodes");
        for (Response node : this.getNodes()) {
            builder.startObject(node.getNode().getId());
            builder.field("name", node.getNode().getName());
            // The builder returned by writeNode is kept, so an implementation must return the one
            // it wrote to, with the node object still open for the endObject below.
            builder = node.writeNode(builder, params);
            builder.endObject();
        }
        builder.endObject();

        // If the response has failures
        // Simplified `ToXContentFragment#toXContent`
        // which should normally be used inside start and end object.
        if (hasFailures()) {
            // Present only when some node failed; it is keyed by the failed node's id, and each
            // entry holds that exception's own fields.
            builder.startObject("exceptions");
            for (FailedNodeException ex : failures()) {
                builder.startObject(ex.nodeId());
                ex.toXContent(builder, params);
                builder.endObject();
            }

            builder.endObject();
        }

        return builder;
    }

    public static abstract class NodeResponse extends BaseNodeResponse implements TaskMetrics {

        protected NodeResponse(DiscoveryNode node) {
            super(node);
        }

        protected NodeResponse(StreamInput in) throws IOException {
            super(in);
        }

        /**
         * Writes the node's fields into an object already opened with the node id and name, and
         * must not close that object.
         */
        public abstract XContentBuilder writeNode(XContentBuilder builder, ToXContent.Params params) throws IOException;

    }

}
