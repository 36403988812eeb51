/*
 * Wraps one node's FieldCapsCacheStats so that it can be sent between nodes and rendered as JSON
 * under that node's id.
 */
package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.planner.cache.FieldCapsCacheStats;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * One node's optimizer stats cache statistics.
 */
public class GetOptimizerStatsNodeResponse extends BaseNodeResponse implements ToXContent {

    private final FieldCapsCacheStats stats;

    public GetOptimizerStatsNodeResponse(final DiscoveryNode node, final FieldCapsCacheStats stats) {
        super(node);
        this.stats = stats;
    }

    public GetOptimizerStatsNodeResponse(final StreamInput in) throws IOException {
        super(in);
        // The stats follow the base node fields on the wire, in the order writeTo uses.
        this.stats = new FieldCapsCacheStats(in);
    }

    public FieldCapsCacheStats getStats() {
        return stats;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        stats.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        // Writes only the stats. GetOptimizerStatsResponse has already written the node id as the
        // field name, so this output becomes that field's value.
        return stats.toXContent(builder, params);
    }
}
