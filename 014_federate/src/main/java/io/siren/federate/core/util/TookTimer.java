package io.siren.federate.core.util;

import io.siren.federate.core.task.TimingXContent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Timer of a single unit of work name defined by a key
 *
 * <ul>
 *   <li>key begins when the start method is called
 *   <li>key ends when the stop method is called
 * </ul>
 */
public class TookTimer implements Writeable, ToXContent {
  private static final String TOOK_FIELD = "took";
  private static final String START_FIELD = "start_in_millis";
  private static final String STOP_FIELD = "stop_in_millis";
  private final String key;
  private long startTime;
  private final AtomicLong stopTime;

  /**
   * Start and stop stay 0 until start is called.
   */
  public TookTimer(String key) {
    this.key = key;
    this.stopTime = new AtomicLong();
  }

  /**
   * Rebuilds a timer from timestamps in milliseconds that were already recorded.
   */
  public TookTimer(String key, long startTimestamp, long endTimestamp) {
    this.key = key;
    this.startTime = startTimestamp;
    this.stopTime = new AtomicLong(endTimestamp);
  }

  /**
   * Reads key, start and stop in the same order that writeTo writes them.
   */
  public TookTimer(StreamInput in) throws IOException {
    this.key = in.readString();
    this.startTime = in.readLong();
    this.stopTime = new AtomicLong(in.readLong());
  }

  /** record current time as start and stop time of this timer */
  public void start() {
    long start = System.currentTimeMillis();
    startTime = start;
    // Stop is set to start, so a timer that is never stopped reports a duration of zero.
    stopTime.set(start);
  }

  public String getKey() {
    return this.key;
  }

  public long getStartTime() {
    return this.startTime;
  }

  /** record end time for this timer, keeping the latest one recorded */
  public void stop() {
    long end = System.currentTimeMillis();
    // Keeps the latest stop across repeated or concurrent calls. An earlier call never moves the
    // stop time back.
    stopTime.updateAndGet(prev -> Math.max(prev, end));
  }

  /**
   * @return stop timestamp of this timer
   */
  public long getStopTime() {
    return stopTime.get();
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    builder.startObject(key);
    TimingXContent.writeTiming(
        builder, TOOK_FIELD, START_FIELD, STOP_FIELD, startTime, getStopTime());
    builder.endObject();
    return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(key);
    out.writeLong(startTime);
    out.writeLong(getStopTime());
  }
}
