/*
 * Carries the planner thread pool's statistics between nodes and into stats output. The stream
 * constructor must read exactly what writeTo writes, and both delegate to ThreadPoolStats.
 * toXContent nests the pool's fields under a "planner" object.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.execution.job.ThreadPoolStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerStats implements Writeable, ToXContent {
    private final ThreadPoolStats poolStats;

    public PlannerStats(ThreadPoolStats poolStats) {
        this.poolStats = poolStats;
    }

    public PlannerStats(StreamInput in) throws IOException {
        this.poolStats = new ThreadPoolStats(in);
    }

    public ThreadPoolStats getPoolStats() {
        return poolStats;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        this.poolStats.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The pool's fields are written inside this named object, so the caller must already have
        // an object open.
        builder.startObject(Fields.plannerName);
        poolStats.toXContent(builder, params);
        builder.endObject();
        return builder;
    }

    final static class Fields {
        final static String plannerName = "planner";
    }
}
