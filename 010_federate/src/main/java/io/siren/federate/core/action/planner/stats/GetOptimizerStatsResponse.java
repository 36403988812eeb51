/*
 * Gathers the per-node stats responses and node failures of a nodes-level request, serializes the
 * list, and renders it as a JSON fragment keyed by node id.
 */
package io.siren.federate.core.action.planner.stats;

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
 * The optimizer stats cache statistics of each node, keyed by node id.
 */
public class GetOptimizerStatsResponse extends BaseNodesResponse<GetOptimizerStatsNodeResponse> implements ToXContentFragment {

    public GetOptimizerStatsResponse(final ClusterName clusterName, final List<GetOptimizerStatsNodeResponse> nodes,
                                     final List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public GetOptimizerStatsResponse(final StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<GetOptimizerStatsNodeResponse> readNodesFrom(final StreamInput in) throws IOException {
        // Pairs with writeNodesTo: a count followed by each node response in its own writeTo
        // format.
        return in.readCollectionAsList(GetOptimizerStatsNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(final StreamOutput out, final List<GetOptimizerStatsNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        // Writes the standard _nodes header with total, successful and failed counts. Because this
        // is a fragment, the caller must already have opened the enclosing object.
        RestActions.buildNodesHeader(builder, params, this);
        builder.field("cluster_name", getClusterName().value());
        // Each node's stats sit under its node id, for example {"nodes": {"abc": {...}}}. Failed
        // nodes appear only in the header, not here.
        builder.startObject("nodes");
        for (GetOptimizerStatsNodeResponse node : getNodes()) {
            builder.field(node.getNode().getId());
            node.toXContent(builder, params);
        }
        builder.endObject();
        return builder;
    }
}
