/*
 * Collects per-node results, each a node and a timestamp, together with per-node failures from a
 * data node broadcast. It serializes them over the transport layer and renders them as JSON. Node
 * entries are written as a list using DataNodeResponse's own stream constructor and writeTo.
 */
package io.siren.federate.core.action.data;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class DataNodesResponse extends BaseNodesResponse<DataNodesResponse.DataNodeResponse> implements ToXContentObject {


    public DataNodesResponse(ClusterName clusterName, List<DataNodeResponse> nodes, List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    public DataNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<DataNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Each entry is decoded with the DataNodeResponse stream constructor, matching
        // writeNodesTo's writeCollection, which calls writeTo on each node.
        return in.readCollectionAsList(DataNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<DataNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * Output shape, for example
     * {"cluster_name":"c","nodes":{"nodeA":{"timestamp":42}},"exceptions":{"id7":{...}}}.
     * Successful nodes are keyed by node name and failures by node id.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

        builder.startObject();

        builder.field("cluster_name", getClusterName().value());

        builder.startObject("nodes");
        for (DataNodeResponse node : getNodes()) {
            // Node names are used as object keys, so the order and keys follow getNodes() as
            // returned by the base class.
            builder.startObject(node.getNode().getName());
            builder.field("timestamp", node.getTimestamp());
            builder.endObject();
        }
        builder.endObject();

        // The exceptions object is written only when at least one node failed; with no failures
        // the key is absent, not empty.
        if (hasFailures()) {
            builder.startObject("exceptions");
            for (FailedNodeException exception : failures()) {
                builder.startObject(exception.nodeId());
                // Each failure's own fields are written inside an object named after the failing
                // node's id.
                exception.toXContent(builder, params);
                builder.endObject();
            }
            builder.endObject();
        }

        builder.endObject();

        return builder;
    }

    /**
     * Result from one node: the node plus a single long timestamp.
     */
    public static class DataNodeResponse extends BaseNodeResponse {

        private final long timestamp;

        public DataNodeResponse(DiscoveryNode node, long timestamp) {
            super(node);
            this.timestamp = timestamp;
        }

        public DataNodeResponse(StreamInput in) throws IOException {
            super(in);
            // The timestamp uses variable-length long encoding, which expects a non-negative value
            // and must match writeVLong in writeTo.
            this.timestamp = in.readVLong();
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVLong(this.timestamp);
        }
    }


}
