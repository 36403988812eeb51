/*
 * Records a start and a stop time in epoch milliseconds under a key, and can be sent over a
 * transport stream or rendered as an object named by the key. The stream constructor reads key,
 * start and stop in the order writeTo writes them, so the two must change together.
 */
package io.siren.federate.core.util;

import io.siren.federate.core.task.ReportFormatter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class Stopwatch implements Writeable, ToXContent {

  private static final String TOOK_FIELD = "took";
  private static final String START_IN_MILLIS_FIELD = "start_in_millis";
  private static final String STOP_IN_MILLIS_FIELD = "stop_in_millis";

  private final String key;
  private long startTimeMillis;
  /**
   * Atomic so that concurrent stop calls cannot lose the latest time; the start time is a plain
   * field.
   */
  private final AtomicLong stopTimeMillis;

  public Stopwatch(final String key) {
    this.key = key;
    stopTimeMillis = new AtomicLong();
  }

  public Stopwatch(final String key, final long startTimestamp, final long endTimestamp) {
    this.key = key;
    startTimeMillis = startTimestamp;
    stopTimeMillis = new AtomicLong(endTimestamp);
  }

  public Stopwatch(StreamInput in) throws IOException {
    key = in.readString();
    startTimeMillis = in.readLong();
    stopTimeMillis = new AtomicLong(in.readLong());
  }

  public void start() {
    final long start = System.currentTimeMillis();
    startTimeMillis = start;
    // Setting stop to the start instant means a watch that has not been stopped reports equal
    // start and stop times.
    stopTimeMillis.set(start);
  }

  public String getKey() {
    return key;
  }

  public long getStartTimeMillis() {
    return startTimeMillis;
  }

  public void stop() {
    final long end = System.currentTimeMillis();
    // Keeps the larger value, so the stop time never moves backwards when stop is called more than
    // once.
    stopTimeMillis.updateAndGet(prev -> Math.max(prev, end));
  }

  public long getStopTimeMillis() {
    return stopTimeMillis.get();
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject(key);
    ReportFormatter.writeTimeRange(builder, TOOK_FIELD, START_IN_MILLIS_FIELD, STOP_IN_MILLIS_FIELD, startTimeMillis, getStopTimeMillis());
    builder.endObject();
    return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(key);
    out.writeLong(startTimeMillis);
    out.writeLong(getStopTimeMillis());
  }

}
