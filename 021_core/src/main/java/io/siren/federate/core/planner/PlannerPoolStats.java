/*
 * Carries the planner thread pool statistics between nodes and into JSON responses. Both stream
 * serialization and rendering are delegated to the wrapped ThreadPoolStats.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.execution.job.ThreadPoolStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerPoolStats implements Writeable, ToXContent {

    private final ThreadPoolStats poolStats;

    public PlannerPoolStats(ThreadPoolStats poolStats) {
        this.poolStats = poolStats;
    }

    /**
     * Reads exactly what writeTo writes, since both delegate to ThreadPoolStats.
     */
    public PlannerPoolStats(StreamInput in) throws IOException {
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
        // Opens a field named planner, so the builder must already be inside an object; the pool
        // figures become that field's contents.
        builder.startObject(Fields.PLANNER);
        this.poolStats.toXContent(builder, params);
        builder.endObject();
        return builder;
    }

    static final class Fields {
        static final String PLANNER = "planner";
    }
}
