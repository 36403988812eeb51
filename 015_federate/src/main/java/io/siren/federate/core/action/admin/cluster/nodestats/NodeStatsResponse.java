/*
 * Carries one node's statistics snapshot: a timestamp plus optional planner, buffer allocator
 * memory and query cache sections, each present only when filled in. It crosses the wire through
 * the stream constructor and writeTo, which must read and write the same fields in the same order.
 * It renders itself as JSON through toXContent, which writes node identity first and then
 * whichever sections are non-null.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import io.siren.federate.core.io.memory.MemoryStats;
import io.siren.federate.core.planner.PlannerStats;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.cache.query.QueryCacheStats;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class NodeStatsResponse extends BaseNodeResponse implements ToXContent {

    /**
     * Epoch milliseconds from the building node's clock, taken when the transport action builds
     * the snapshot.
     */
    private final long timestamp;
    @Nullable
    private final PlannerStats planner;
    @Nullable
    private final MemoryStats bufferAllocator;
    @Nullable
    private final QueryCacheStats queryCacheStats;

    public NodeStatsResponse(DiscoveryNode node, long timestamp, @Nullable PlannerStats planner,
            @Nullable MemoryStats bufferAllocator, @Nullable QueryCacheStats queryCacheStats) {
        super(node);
        this.timestamp = timestamp;
        this.planner = planner;
        this.bufferAllocator = bufferAllocator;
        this.queryCacheStats = queryCacheStats;
    }

    /**
     * Reads fields in exactly the order writeTo emits them: base node data, timestamp, then the
     * three optional sections. Each section is preceded by a presence flag, so a null section
     * round-trips as null.
     */
    public NodeStatsResponse(StreamInput in) throws IOException {
        super(in);
        timestamp = in.readVLong();
        planner = in.readOptionalWriteable(PlannerStats::new);
        bufferAllocator = in.readOptionalWriteable(MemoryStats::new);
        queryCacheStats = in.readOptionalWriteable(QueryCacheStats::new);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Nullable
    public PlannerStats getPlanner() {
        return planner;
    }

    @Nullable
    public MemoryStats getBufferAllocator() { return bufferAllocator; }

    @Nullable
    public QueryCacheStats getQueryCacheStats() { return queryCacheStats; }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeVLong(timestamp);
        out.writeOptionalWriteable(planner);
        out.writeOptionalWriteable(bufferAllocator);
        out.writeOptionalWriteable(queryCacheStats);
    }

    /**
     * Writes fields into an object the caller has already opened; this method neither starts nor
     * ends an object.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.field("name", getNode().getName());
        builder.field("transport_address", getNode().getAddress().toString());
        builder.field("host", getNode().getHostName());
        // The address is written twice: as a string under transport_address and as the raw address
        // value under ip.
        builder.field("ip", getNode().getAddress());

        builder.startArray("roles");
        for (DiscoveryNodeRole role : getNode().getRoles()) {
            builder.value(role.roleName());
        }
        builder.endArray();

        // The attributes object is left out entirely when the node has no attributes, rather than
        // written empty.
        if (!getNode().getAttributes().isEmpty()) {
            builder.startObject("attributes");
            for (Map.Entry<String, String> attrEntry : getNode().getAttributes().entrySet()) {
                builder.field(attrEntry.getKey(), attrEntry.getValue());
            }
            builder.endObject();
        }

        // Each section writes its own fields and is skipped when null, which is how the transport
        // action marks sections the request did not ask for.
        if (getPlanner() != null) { getPlanner().toXContent(builder, params); }
        if (getBufferAllocator() != null) { getBufferAllocator().toXContent(builder, params); }
        if (getQueryCacheStats() != null) { getQueryCacheStats().toXContent(builder, params); }

        return builder;
    }
}
