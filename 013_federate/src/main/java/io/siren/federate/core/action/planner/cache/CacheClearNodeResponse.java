/*
 * Carries one node's reply to a planner cache clear: the node identity held by the base class plus
 * a long timestamp. The fields are written to and read from the transport stream in the same
 * order, and the reply renders as a single timestamp field.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class CacheClearNodeResponse extends BaseNodeResponse implements ToXContent {
    private static final String TIMESTAMP_FIELD = "timestamp";
    private final long timestamp;

    /**
     * Reads the base node fields first and then the timestamp, mirroring the order used by
     * writeTo.
     */
    public CacheClearNodeResponse(StreamInput in) throws IOException {
        super(in);
        this.timestamp = in.readLong();
    }

    public CacheClearNodeResponse(DiscoveryNode node, long timeStamp) {
        super(node);
        this.timestamp = timeStamp;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(timestamp);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Emits only the field and no enclosing object, so the caller must already have an object
        // open in the builder.
        return builder.field(TIMESTAMP_FIELD, timestamp);
    }
}
