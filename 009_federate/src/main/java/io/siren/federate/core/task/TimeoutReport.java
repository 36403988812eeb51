package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TimeoutReport extends TaskReport {

  private boolean timedOut = false;

  public void setTimedOut(boolean timedOut) {
    this.timedOut = timedOut;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  public TimeoutReport() {
  }

  public TimeoutReport(StreamInput in) throws IOException {
    super(in);
    timedOut = in.readBoolean();
  }

  /**
   * Written after the base report fields; the stream constructor must read them back in the same
   * order or the stream falls out of step.
   */
  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeBoolean(timedOut);
  }

  /**
   * Adds the timed_out field after the base fields, in the same object.
   */
  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    super.toXContent(builder, params);
    builder.field("timed_out", timedOut);
    return builder;
  }

}
