/*
 * Abstract base for responses gathered from several nodes. It adds up each node's TaskStats into
 * totals and renders the result for REST output. The JSON holds the cluster name, a nodes object
 * keyed by node id, and an exceptions object keyed by node id when some node failed. Each
 * NodeResponse writes its own fields inside its entry, after the node name.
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

/**
 * A base abstract response for global requests.
 */
public abstract class FederateNodesResponse<Response extends FederateNodesResponse.NodeResponse>
        extends BaseNodesResponse<Response>
        implements TaskStats, ToXContentObject {

    protected FederateNodesResponse(ClusterName clusterName, List<Response> nodes, List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    protected FederateNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Sums over the successful node responses only, and an empty list gives 0; for example, nodes
     * that report 3 and 5 give 8.
     */
    @Override
    public long getCount() {
        return getNodes()
                .stream()
                .mapToLong(TaskStats::getCount)
                .sum();
    }

    @Override
    public long getBytes() {
        return getNodes()
                .stream()
                .mapToLong(TaskStats::getBytes)
                .sum();
    }

    /**
     * Times are added across nodes, so this is total node time, not elapsed time: nodes that took
     * 100 ms and 150 ms in parallel report 250.
     */
    @Override
    public long getTimeMillis() {
        return getNodes()
                .stream()
                .mapToLong(TaskStats::getTimeMillis)
                .sum();
    }

    @Override
    public long getFailedCount() {
        return getNodes()
                .stream()
                .mapToLong(TaskStats::getFailedCount)
                .sum();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        writeNodes(builder, params);
        builder.endObject();
        return builder;
    }

    private XContentBuilder writeNodes(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes fields into the object that toXContent already opened, so it must not open or
        // close that object itself.
        builder.field("cluster_name", getClusterName().value());

        builder.startObject("nodes");
        for (Response node : getNodes()) {
            builder.startObject(node.getNode().getId());
            builder.field("name", node.getNode().getName());
            // Keeps the builder that writeNodeFields returns and uses it for the rest of the
            // output.
            builder = node.writeNodeFields(builder, params);
            builder.endObject();
        }
        builder.endObject();

        // The exceptions object is written only when some node failed.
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

    /**
     * Per-node result that must provide TaskStats and write its own fields into its node entry.
     */
    public abstract static class NodeResponse extends BaseNodeResponse implements TaskStats {
        protected NodeResponse(DiscoveryNode node) {
            super(node);
        }

        protected NodeResponse(StreamInput in) throws IOException {
            super(in);
        }

        /**
         * Called inside the node's object after its name field; it must leave that object open and
         * return the builder to continue with.
         */
        public abstract XContentBuilder writeNodeFields(XContentBuilder builder, ToXContent.Params params) throws IOException;

    }
}
