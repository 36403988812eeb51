/*
 * Records when a named operation began and ended, in wall-clock milliseconds. It carries that pair
 * between nodes as key, start and end, and renders it as a JSON object named by the key. The usual
 * order is start() and then one or more stop() calls. Stop may run from several threads, so only
 * the end time is atomic, and stop never lowers it.
 */
package io.siren.federate.core.codec;

import io.siren.federate.core.task.ReportFormatter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Data structure used to capture execution timing of an operation
 * */
public class OperationTiming implements Writeable, ToXContent {

  private static final String TOOK_KEY = "took";
  private static final String START_IN_MILLIS_KEY = "start_in_millis";
  private static final String STOP_IN_MILLIS_KEY = "stop_in_millis";

  private final String key;
  private long startTime;
  /**
   * Atomic so that concurrent stop calls can merge their timestamps without a lock. startTime has
   * no such guard and is written only by start and the constructors.
   */
  private final AtomicLong endTime;

  public OperationTiming(String key) {
    this.key = key;
    this.endTime = new AtomicLong();
  }

  public OperationTiming(String key, long startTimestamp,long endTimestamp) {
    this.key = key;
    this.startTime = startTimestamp;
    this.endTime = new AtomicLong(endTimestamp);
  }
  /**
   * Reads the fields in the exact order writeTo writes them. Changing one side alone corrupts the
   * stream.
   */
  public OperationTiming(StreamInput in) throws IOException {
    this.key = in.readString();
    this.startTime = in.readLong();
    endTime = new AtomicLong(in.readLong());
  }

  /**
   * Starts execution timing for this instance, setting both start and end time to now.
   */
  public void start() {
    long start = System.currentTimeMillis();
    this.startTime = start;
    this.endTime.set(start);
  }

  public String getKey() {
    return key;
  }

  public long getStartTime() {
    return this.startTime;
  }

  /**
   * Moves endTime to the current time, unless a later end time is already recorded.
   */
  public void stop() {
    long end = System.currentTimeMillis();
    // Example: if an end of 1500 is already recorded and a later stop reads 1400 after the clock
    // steps back, the value stays 1500.
    this.endTime.updateAndGet(prev -> Math.max(prev, end));
  }

  public long getEndTime() {
    return this.endTime.get();
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params)
    throws IOException {
    builder.startObject(this.key);
    ReportFormatter.writeTimeRange(builder, TOOK_KEY, START_IN_MILLIS_KEY, STOP_IN_MILLIS_KEY, this.startTime, this.getEndTime());
    builder.endObject();
    return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(this.key);
    out.writeLong(this.startTime);
    out.writeLong(this.getEndTime());
  }
}
