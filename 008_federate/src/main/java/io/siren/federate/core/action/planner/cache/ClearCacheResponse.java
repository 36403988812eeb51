/*
 * Gathers the per-node replies of a planner cache clear and renders them as JSON for the REST
 * layer. The stream constructor relies on readNodesFrom reading the node list in the same form
 * that writeNodesTo writes it. toXContent writes, in this order, the nodes header, the cluster
 * name, and then one object per replying node, keyed by that node's id.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The node replies of a planner cache clear, keyed by node id, with the failed nodes in the header.
 */
public class ClearCacheResponse extends BaseNodesResponse<ClearCacheNodeResponse> implements ToXContentFragment {

    public ClearCacheResponse(ClusterName clusterName, List<ClearCacheNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public ClearCacheResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<ClearCacheNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Must stay the mirror of writeNodesTo: a node list written by one version of this pair
        // and read by another would misread the stream.
        return in.readCollectionAsList(ClearCacheNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ClearCacheNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // The header holds the total, successful and failed node counts and the failures, so a
        // failed node appears only here and never in the nodes object below.
        RestActions.buildNodesHeader(builder, params, this);
        builder.field("cluster_name", getClusterName().value());
        builder.startObject("nodes");
        for (ClearCacheNodeResponse node : getNodes()) {
            // Each node's fields are wrapped in an object named after its id, so the reply of
            // every node is separate.
            builder.startObject(node.getNode().getId());
            node.toXContent(builder, params);
            builder.endObject();
        }
        builder.endObject();
        return builder;
    }
}
