/*
 * Carries one node's answer to a cache clear: its node identity from the base class plus the
 * epoch-millisecond time at which it cleared. The stream constructor reads the base fields and
 * then the timestamp, in the same order writeTo writes them.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ClearCacheNodeResponse extends BaseNodeResponse implements ToXContent {
    private static final String TIMESTAMP_FIELD = "timestamp";

    private final long timestamp;

    public ClearCacheNodeResponse(StreamInput in) throws IOException {
        super(in);
        this.timestamp = in.readLong();
    }

    public ClearCacheNodeResponse(DiscoveryNode node, long timeStamp) {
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
        // Writes only the field, so the caller must already have opened an object.
        return builder.field(TIMESTAMP_FIELD, timestamp);
    }
}
