/*
 * Holds the per-node Federate statistics of a nodes request together with the nodes that failed to
 * answer, and renders them as a "nodes" object keyed by node id. The base class reads and writes
 * the cluster name and the failures on the wire. This class only supplies how the list of node
 * entries itself is read and written.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Federate statistics of the selected nodes, with the nodes that failed to answer.
 */
public class NodesStatsResponse extends BaseNodesResponse<NodeStatsResponse> implements ToXContentFragment {

    public NodesStatsResponse(ClusterName clusterName, List<NodeStatsResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public NodesStatsResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<NodeStatsResponse> readNodesFrom(StreamInput in) throws IOException {
        // Each entry is read with the NodeStatsResponse stream constructor, so the order must
        // match what writeNodesTo wrote.
        return in.readCollectionAsList(NodeStatsResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeStatsResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * One object per node, keyed by node id. Each node writes its own fields into it.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // A fragment: the caller opens and closes the enclosing object, and only the "nodes" field
        // is written here. Failures are not rendered by this method.
        builder.startObject("nodes");
        for (NodeStatsResponse node : getNodes()) {
            builder.startObject(node.getNode().getId());
            node.toXContent(builder, params);
            builder.endObject();
        }
        builder.endObject();
        return builder;
    }
}
