/*
 * Accumulates three independent timing counters, labelled average, sample and total hits, each
 * kept as a call count plus a summed duration. The record methods add one call and its duration,
 * and reset zeroes all six fields. The stats are serialized through writeTo and readFrom, or
 * rendered as XContent under three named objects. Durations are summed as nanoseconds and
 * converted to milliseconds only when written as XContent.
 */
package io.siren.federate.core.planner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class TimingStats implements Cloneable, Writeable, ToXContent {
	/**
	 * This is a running sum, not a mean; dividing it by averageCalls gives the mean, which no
	 * method here computes.
	 */
	private long averageTook;
	private int averageCalls;

	private long sampleTook;
	private int sampleCalls;
	
	private long totalHitsTook;
	private int totalHitsCalls;

	public static final String AVERAGE_VALUES_FIELD = "average_values";
	public static final String SAMPLE_FIELD  = "sample";
	public static final String TOTAL_HITS_FIELD = "total_hits";

	public enum TimingField {
		TOOK,
		TOOK_IN_MILLIS,
		CALLS;

		TimingField() {
		}

		public static TimingField[] valuesCopy() {
			return values().clone();
		}

		public static TimingField parse(String name) {
			return Enum.valueOf(TimingField.class, name.toUpperCase(Locale.ROOT));
		}

		@Override
		public String toString() {
			// Output names are lowercase, for example "took_in_millis". parse upper-cases the
			// name before Enum.valueOf, which only accepts the uppercase constant name.
			return super.toString().toLowerCase(Locale.ROOT);
		}
	}

	public TimingStats() {
	}

	public TimingStats(StreamInput in) throws IOException {
		readFrom(in);
	}

	public int getAverageCalls() {
		return averageCalls;
	}

	public int getSampleCalls() {
		return sampleCalls;
	}

	public int getTotalHitsCalls() {
		return totalHitsCalls;
	}

	public void reset() {
		this.averageTook = 0;
		this.averageCalls = 0;
		this.sampleTook = 0;
		this.sampleCalls = 0;
		this.totalHitsTook = 0;
		this.totalHitsCalls = 0;
	}

	public void recordAverage(long took) {
		this.averageCalls++;
		this.averageTook += took;
	}

	public void recordSample(long took) {
		this.sampleCalls++;
		this.sampleTook += took;
	}

	public void recordTotalHits(long took) {
		this.totalHitsCalls++;
		this.totalHitsTook += took;
	}

	private void writeStats(XContentBuilder builder, String fieldName, long took, int times) throws IOException {
		builder.startObject(fieldName);
		builder.field(TimingField.CALLS.toString(), times);
		builder.humanReadableField(TimingField.TOOK_IN_MILLIS.toString(),
							   TimingField.TOOK.toString(),
							   TimeValue.timeValueMillis(took / TimeValue.NSEC_PER_MSEC));
		builder.endObject();
	}

	public void readFrom(StreamInput in) throws IOException {
		// Reads sample, then average, then total hits, matching writeTo's order rather than the
		// field declaration order; changing one order without the other shifts every value into
		// the wrong counter.
		this.sampleTook = in.readLong();
		this.sampleCalls = in.readVInt();

		this.averageTook = in.readLong();
		this.averageCalls = in.readVInt();
		
		this.totalHitsTook = in.readLong();
		this.totalHitsCalls = in.readVInt();
	}

	public void writeTo(StreamOutput out) throws IOException {
		out.writeLong(sampleTook);
		out.writeVInt(sampleCalls);

		out.writeLong(averageTook);
		out.writeVInt(averageCalls);
		
		out.writeLong(totalHitsTook);
		out.writeVInt(totalHitsCalls);
	}

	/**
	 * Writes three objects with no enclosing object, which is why isFragment returns true and
	 * toString wraps this call in startObject and endObject.
	 */
	public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
		writeStats(builder, SAMPLE_FIELD, sampleTook, sampleCalls);
		writeStats(builder, AVERAGE_VALUES_FIELD, averageTook, averageCalls);
		writeStats(builder, TOTAL_HITS_FIELD, totalHitsTook, totalHitsCalls);
		return builder;
	}

	@Override
	public String toString() {
		try (OutputStream out = new ByteArrayOutputStream()) {
	        XContentBuilder json = XContentFactory.jsonBuilder(out).prettyPrint();
	        json.startObject();
	        toXContent(json, EMPTY_PARAMS);
	        json.endObject();
	        json.flush();
	        json.close();
			return out.toString();
		} catch (IOException e) {
			// A failure while building the JSON text yields an empty string instead of an
			// exception.
			return "";
		}
	}

	@Override
	public boolean isFragment() {
		return true;
	}

	public TimingStats copy() {
		try {
			// Object.clone copies the six primitive fields, and because the class implements
			// Cloneable, the catch branch is not reached for this class.
			TimingStats cloned = (TimingStats) super.clone();
			cloned.averageCalls = this.averageCalls;
			cloned.averageTook = this.averageTook;
            cloned.sampleCalls = this.sampleCalls;
            cloned.sampleTook = this.sampleTook;
            cloned.totalHitsCalls = this.totalHitsCalls;
            cloned.totalHitsTook = this.totalHitsTook;
			return cloned;
		} catch (CloneNotSupportedException e) {
			throw new ElasticsearchException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy, which calls Object.clone directly, so the two methods do not recurse
		// into each other.
		return copy();
	}
}
