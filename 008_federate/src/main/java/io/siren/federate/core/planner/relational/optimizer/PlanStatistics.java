/*
 * Accumulates call counts and summed took values for three kinds of statistics requests (sample,
 * average values and total hits), each through its own record method. The counters are plain
 * fields updated without synchronization; reset clears them and toReport snapshots them.
 * toXContent writes each kind as an object holding calls and took, and toString wraps that in a
 * pretty-printed JSON object.
 */
package io.siren.federate.core.planner.relational.optimizer;

import io.siren.federate.core.task.ReportFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Collect stats about the sample, average values and total hits requests: their number of calls
 * and their cumulative time took.
 */
public class PlanStatistics implements ToXContentFragment {

    /**
     * Each took field is the sum of the values passed to its record method, in whatever unit
     * callers use; ReportFormatter decides how it is written.
     */
    private long averageTotalTook;
    private int averageCalls;
    private long sampleTotalTook;
    private int sampleCalls;
    private long totalHitsTook;
    private int totalHitsCalls;

    public static final String AVERAGE_VALUES_KEY = "average_values";
    public static final String SAMPLE_KEY = "sample";
    public static final String TOTAL_HITS_KEY = "total_hits";
    public static final String TOOK_KEY = "took";
    public static final String CALLS_KEY = "calls";

    public int getAverageCalls() {
        return averageCalls;
    }

    public int getSampleCalls() {
        return sampleCalls;
    }

    public int getTotalHitsCalls() {
        return totalHitsCalls;
    }

    /**
     * Every record call adds one call and its took, so two calls with 5 and 7 give calls 2 and
     * took 12.
     */
    public void recordAverageValue(final long took) {
        averageCalls++;
        averageTotalTook += took;
    }

    public void recordSample(final long took) {
        sampleCalls++;
        sampleTotalTook += took;
    }

    public void recordTotalHits(final long took) {
        totalHitsCalls++;
        totalHitsTook += took;
    }

    /**
     * Clears the counters, so the statistics cover only what is recorded afterwards.
     */
    public void reset() {
        averageTotalTook = 0;
        averageCalls = 0;
        sampleTotalTook = 0;
        sampleCalls = 0;
        totalHitsTook = 0;
        totalHitsCalls = 0;
    }

    /**
     * A copy of the current counters, which a later reset leaves unchanged.
     */
    public PlanStatistics toReport() {
        final PlanStatistics copy = new PlanStatistics();
        copy.averageTotalTook = averageTotalTook;
        copy.averageCalls = averageCalls;
        copy.sampleTotalTook = sampleTotalTook;
        copy.sampleCalls = sampleCalls;
        copy.totalHitsTook = totalHitsTook;
        copy.totalHitsCalls = totalHitsCalls;
        return copy;
    }

    private void writeStats(final XContentBuilder b,
                            final String fieldName,
                            final long took,
                            final int times) throws IOException {
        // Writes fieldName as an object with calls first, then took as formatted by
        // ReportFormatter.writeTime.
        b.startObject(fieldName)
            .field(CALLS_KEY, times);
        ReportFormatter.writeTime(b, TOOK_KEY, took);
        b.endObject();
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder b, final Params p) throws IOException {
        // The fields go out in the order sample, average_values, total_hits, with no enclosing
        // object, so the caller must already have one open.
        writeStats(b, SAMPLE_KEY, sampleTotalTook, sampleCalls);
        writeStats(b, AVERAGE_VALUES_KEY, averageTotalTook, averageCalls);
        writeStats(b, TOTAL_HITS_KEY, totalHitsTook, totalHitsCalls);
        return b;
    }

    @Override
    public String toString() {
        try (
            OutputStream out = new ByteArrayOutputStream();) {
            // toXContent needs an open object, hence the startObject and endObject around it; any
            // IOException makes the result an empty string.
            XContentBuilder json = XContentFactory.jsonBuilder(out).prettyPrint();
            json.startObject();
            toXContent(json, ToXContent.EMPTY_PARAMS);
            json.endObject();
            json.flush();
            json.close();
            return out.toString();
        }
        catch (IOException ex) {
            return "";
        }
    }
}
