/*
 * Gathers each node's count of dropped sessions into one response and renders the usual nodes
 * header, plus their total as num_freed. The response as a whole stays on the local node: reading
 * or writing its node list throws. Each node's part does travel between nodes, as a
 * variable-length int after the base node fields.
 */
package io.siren.federate.session.action.admin.cluster;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.TransportAction;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class ClearSessionsResponse extends BaseNodesResponse<ClearSessionsResponse.NodeClearedSessions> implements ToXContentObject {

    public ClearSessionsResponse(ClusterName clusterName, List<NodeClearedSessions> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    /**
     * How many sessions the nodes that answered dropped.
     */
    public int getNumFreed() {
        // Failed nodes are not in getNodes, so they add nothing. Example: nodes freeing 3 and 0,
        // plus one failed node, give 3.
        return getNodes().stream().mapToInt(node -> node.numFreed).sum();
    }

    @Override
    protected List<NodeClearedSessions> readNodesFrom(StreamInput in) throws IOException {
        // localOnly throws, so this list is never read from a stream.
        return TransportAction.localOnly();
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeClearedSessions> nodes) throws IOException {
        TransportAction.localOnly();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        // Writes the _nodes block with total, successful and failed counts before num_freed.
        RestActions.buildNodesHeader(builder, params, this);
        builder.field("num_freed", getNumFreed());
        return builder.endObject();
    }

    public static class NodeClearedSessions extends BaseNodeResponse {

        private final int numFreed;

        public NodeClearedSessions(DiscoveryNode node, int numFreed) {
            super(node);
            this.numFreed = numFreed;
        }

        public NodeClearedSessions(StreamInput in, DiscoveryNode node) throws IOException {
            super(in, node);
            // Read order must match writeTo: base fields first, then the count.
            this.numFreed = in.readVInt();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(numFreed);
        }
    }
}
