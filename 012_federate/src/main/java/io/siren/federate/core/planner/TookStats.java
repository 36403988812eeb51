/*
 * Keeps three running timing buckets (sample, average values and total hits), each a call count
 * plus a summed took value. The record methods add one call and its time to a bucket, and reset
 * zeroes all of them. toXContent writes each bucket as an object with calls, took_in_millis and a
 * human-readable took. The stream constructor and writeTo share one fixed field order, and
 * toString wraps the fragment in an object to produce pretty-printed JSON.
 */
package io.siren.federate.core.planner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class TookStats implements Cloneable, Writeable, ToXContent {

  public enum StatName {
    /**
     * toString lowercases, so the output keys are "took", "took_in_millis" and "calls". byName
     * upper-cases the name before Enum.valueOf, so byName("calls") gives CALLS.
     */
    TOOK, TOOK_IN_MILLIS, CALLS;

    public static StatName[] copyValues() {
      // values() already returns a new array and the clone adds a second copy, so callers may
      // change the result freely.
      return values().clone();
    }

    public static StatName byName(final String name) {
      // An unknown name makes Enum.valueOf throw IllegalArgumentException; a null name fails on
      // toUpperCase.
      return Enum.valueOf(StatName.class, name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
      return super.toString().toLowerCase(Locale.ROOT);
    }
  }

  /**
   * Despite the name, no mean is computed here; this is a sum, and the output reports it next to
   * the count.
   */
  private long averageTook;
  private int averageCount;

  private long sampleTook;
  private int sampleCount;

  private long totalHitsTook;
  private int totalHitsCount;

  public static final String AVERAGE_VALUES = "average_values";
  public static final String SAMPLE = "sample";
  public static final String TOTAL_HITS = "total_hits";

  public TookStats() {}

  public TookStats(final StreamInput in) throws IOException {
    this.readFrom(in);
  }

  public int getAverageCount() {
    return averageCount;
  }

  public int getSampleCount() {
    return sampleCount;
  }

  public int getTotalHitsCount() {
    return totalHitsCount;
  }

  public void reset() {
    averageTook = 0L;
    averageCount = 0;

    sampleTook = 0L;
    sampleCount = 0;

    totalHitsTook = 0L;
    totalHitsCount = 0;
  }

  public void recordAverage(final long took) {
    this.averageCount++;
    // Example: recording 100 then 300 leaves averageCount at 2 and averageTook at 400.
    this.averageTook += took;
  }

  public void recordSample(final long took) {
    this.sampleCount++;
    this.sampleTook += took;
  }

  public void recordTotalHits(final long took) {
    this.totalHitsCount++;
    this.totalHitsTook += took;
  }

  /**
   * Writes a single stat.
   */
  private void writeStat(XContentBuilder builder, String fieldName, long took, int times) throws IOException {
    builder.startObject(fieldName);
    builder.field(StatName.CALLS.toString(), times);
    // TimeValue(long) is in milliseconds, so 1500 writes took_in_millis 1500 and, when the builder
    // is human-readable, took as 1.5s.
    builder.humanReadableField(StatName.TOOK_IN_MILLIS.toString(), StatName.TOOK.toString(), new TimeValue(took));
    builder.endObject();
  }

  public void readFrom(final StreamInput in) throws IOException {
    // The order is sample, average, total hits, each a long then a vint, and it must stay in step
    // with writeTo.
    this.sampleTook = in.readLong();
    this.sampleCount = in.readVInt();
    this.averageTook = in.readLong();
    this.averageCount = in.readVInt();
    this.totalHitsTook = in.readLong();
    this.totalHitsCount = in.readVInt();
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeLong(this.sampleTook);
    out.writeVInt(this.sampleCount);
    out.writeLong(this.averageTook);
    out.writeVInt(this.averageCount);
    out.writeLong(this.totalHitsTook);
    out.writeVInt(this.totalHitsCount);
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
    // Writes fields with no enclosing object, which is why isFragment returns true.
    this.writeStat(builder, SAMPLE, this.sampleTook, this.sampleCount);
    this.writeStat(builder, AVERAGE_VALUES, this.averageTook, this.averageCount);
    this.writeStat(builder, TOTAL_HITS, this.totalHitsTook, this.totalHitsCount);

    return builder;
  }

  @Override
  public String toString() {
    try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      final XContentBuilder json = XContentFactory.jsonBuilder(out).prettyPrint();
      json.startObject();
      this.toXContent(json, EMPTY_PARAMS);
      // Flushing and closing the builder before reading the stream makes sure the whole JSON has
      // reached out.
      json.endObject();
      json.flush();
      json.close();
      return out.toString();
    } catch (final IOException e) { // we don't throw exceptions in toString()
      return "";
    }
  }

  @Override
  public boolean isFragment() {
    return true;
  }

  public TookStats copy() {
    try {
      // super.clone already copies every primitive field; the assignments below set the same
      // values again.
      TookStats cloned = (TookStats) super.clone();

      cloned.averageCount = this.averageCount;
      cloned.averageTook = this.averageTook;

      cloned.sampleCount = this.sampleCount;
      cloned.sampleTook = this.sampleTook;

      cloned.totalHitsCount = this.totalHitsCount;
      cloned.totalHitsTook = this.totalHitsTook;

      return cloned;
    } catch (final CloneNotSupportedException e) {
      // This cannot normally happen because the class is Cloneable; it is rethrown unchecked so
      // that copy declares no exception.
      throw new ElasticsearchException(e);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
