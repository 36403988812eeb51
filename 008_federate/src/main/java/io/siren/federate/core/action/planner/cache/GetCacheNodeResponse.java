/*
 * Holds one node's planner cache statistics: one stats object for the optimizer cache and one for
 * the field capabilities cache, both of the FieldCapsCacheStats type. writeTo and the stream
 * constructor move the two stats objects in a fixed order. toXContent writes them as two named
 * fields into an object that the caller has already opened.
 */
package io.siren.federate.core.action.planner.cache;

import io.siren.federate.core.planner.cache.FieldCapsCacheStats;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Statistics of the optimizer cache and of the field capabilities cache of one node.
 */
public class GetCacheNodeResponse extends BaseNodeResponse implements ToXContent {
    /**
     * JSON keys of the two stats objects in the node's reply.
     */
    private static final String OPTIMIZER_FIELD = "optimizer";
    private static final String FIELD_CAPS_FIELD = "field_capabilities";

    private final FieldCapsCacheStats optimizerStats;
    private final FieldCapsCacheStats fieldCapsStats;

    public GetCacheNodeResponse(DiscoveryNode node, FieldCapsCacheStats optimizerStats, FieldCapsCacheStats fieldCapsStats) {
        super(node);
        this.optimizerStats = optimizerStats;
        this.fieldCapsStats = fieldCapsStats;
    }

    /**
     * Reads the optimizer stats, then the field capabilities stats, mirroring writeTo.
     */
    public GetCacheNodeResponse(StreamInput in) throws IOException {
        super(in);
        this.optimizerStats = new FieldCapsCacheStats(in);
        this.fieldCapsStats = new FieldCapsCacheStats(in);
    }

    public FieldCapsCacheStats getOptimizerStats() {
        return optimizerStats;
    }

    public FieldCapsCacheStats getFieldCapsStats() {
        return fieldCapsStats;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // The optimizer stats must go first and the field capabilities stats second, since the
        // stream constructor reads them in that order and both have the same type, so a swap would
        // not fail but would mix them up.
        optimizerStats.writeTo(out);
        fieldCapsStats.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // builder.field with only a name writes just the key, so the stats' own toXContent must
        // write the value, and it must be one complete value. Opening no object here relies on the
        // caller, GetCacheResponse, having opened the node's object.
        builder.field(OPTIMIZER_FIELD);
        optimizerStats.toXContent(builder, params);
        builder.field(FIELD_CAPS_FIELD);
        fieldCapsStats.toXContent(builder, params);
        return builder;
    }
}
