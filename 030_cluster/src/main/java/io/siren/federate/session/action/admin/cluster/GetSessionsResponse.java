/*
 * Gathers the session lists that each node returned into one cluster response and renders them as
 * JSON. Each node's part, NodeSessions, is written to and read from the transport stream on its
 * own. The gathered response is built on the coordinating node and is never serialized as a whole.
 * toXContent is a fragment, so the caller must open and close the enclosing object around the
 * "nodes" object it writes.
 */
package io.siren.federate.session.action.admin.cluster;

import io.siren.federate.session.SessionTracker.Session;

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
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class GetSessionsResponse extends BaseNodesResponse<GetSessionsResponse.NodeSessions> implements ToXContentFragment {

    public GetSessionsResponse(ClusterName clusterName, List<NodeSessions> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    /**
     * The ids of the sessions of all nodes that answered.
     */
    public String[] getActiveSessionIds() {
        // Flattens the session ids of every answering node, in node order; nodes that failed add
        // nothing, and ids are not deduplicated. Example: node A with s1 and s2 and node B with s3
        // give [s1, s2, s3].
        return getNodes().stream().flatMap(node -> node.sessions.stream()).map(Session::id).toArray(String[]::new);
    }

    @Override
    protected List<NodeSessions> readNodesFrom(StreamInput in) throws IOException {
        // localOnly rejects the call, so this response can only be used on the node that built it.
        return TransportAction.localOnly();
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeSessions> nodes) throws IOException {
        TransportAction.localOnly();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Writes one object per node, keyed by node id, holding the node's name and its sessions
        // in the order the node gave them.
        builder.startObject("nodes");
        for (NodeSessions node : getNodes()) {
            builder.startObject(node.getNode().getId());
            builder.field("name", node.getNode().getName());
            builder.xContentList("sessions", node.sessions, params);
            builder.endObject();
        }
        return builder.endObject();
    }

    public static class NodeSessions extends BaseNodeResponse {

        private final List<Session> sessions;

        public NodeSessions(DiscoveryNode node, List<Session> sessions) {
            super(node);
            this.sessions = sessions;
        }

        public NodeSessions(StreamInput in, DiscoveryNode node) throws IOException {
            super(in, node);
            // Reads the sessions after the base fields, the same order in which writeTo writes
            // them; the two must stay in step.
            this.sessions = in.readCollectionAsList(Session::new);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeCollection(sessions);
        }
    }
}
