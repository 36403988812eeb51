/*
 * Wraps the planner's thread-pool statistics so they can travel between nodes and render as JSON.
 * The stream constructor and writeTo both defer to ThreadPoolStats, and toXContent nests the
 * output under a "planner" object.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.execution.ThreadPoolStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerStats implements Writeable, ToXContent {

  private final ThreadPoolStats poolStats;

  public PlannerStats(final ThreadPoolStats poolStats) {
    this.poolStats = poolStats;
  }

  // Constructor used to read from stream input
  public PlannerStats(final StreamInput in) throws IOException {
    // Reads exactly what writeTo writes, since both delegate to ThreadPoolStats.
    this.poolStats = new ThreadPoolStats(in);
  }

  public ThreadPoolStats getPoolStats() {
    return this.poolStats;
  }
  
  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    this.poolStats.writeTo(out);
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
    // Opens a named object, so the builder must already be inside an object when this is called.
    builder.startObject(Fields.ROOT_KEY);
    this.poolStats.toXContent(builder, params);
    builder.endObject();

    return builder;
  }

  static final class Fields {
  
    static final String ROOT_KEY = "planner";
  }
}
