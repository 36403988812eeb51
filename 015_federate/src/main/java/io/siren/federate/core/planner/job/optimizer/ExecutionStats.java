package io.siren.federate.core.planner.job.optimizer;

import io.siren.federate.core.task.ReportFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Stats on the query execution.
 */
public class ExecutionStats implements ToXContentFragment {

    public static final String AVERAGE_VALUES = "average_values";
    public static final String SAMPLE = "sample";
    public static final String TOTAL_HITS = "total_hits";
    public static final String TOOK = "took";
    public static final String CALLS = "calls";

//    Number of calls made to computing the avg number of values by group
    private int averageValuesCalls = 0;

//    Time spent in the search request to compute the avg number of values by group
    private long averageValuesTook = 0L;

//    Number of calls made to sample the search for the cost estimation
    private int sampleCalls = 0;

//    Time spent in the search request to sample the data for the cost estimation
    private long sampleTook = 0L;

//    Number of calls made to get the total hits in the cluster
    private int totalHitsCalls = 0;

//    Time spent in the search request to get the total hits in the cluster
    private long totalHitsTook = 0L;

    public int getAverageValuesCalls() {
        return averageValuesCalls;
    }

    public int getSampleCalls() {
        return sampleCalls;
    }

    public int getTotalHitsCalls() {
        return totalHitsCalls;
    }

    /**
     * Each record method adds one call and the elapsed time it is given. The metrics pass
     * milliseconds measured in a finally block, so failed searches are counted too.
     */
    public void recordAverageValues(long took) {
        averageValuesCalls++;
        averageValuesTook+=took;
    }

    public void recordSample(long took) {
        sampleCalls++;
        sampleTook+=took;
    }

    public void recordTotalHits(long took) {
        totalHitsCalls++;
        totalHitsTook+=took;
    }

    /**
     * Writes fieldName as an object holding calls and took. The shape of took is set by
     * ReportFormatter.
     */
    private void writeTimedCalls(XContentBuilder builder, String fieldName, long took, int times) throws IOException {
        builder.startObject(fieldName);
        builder.field(CALLS, times);
        ReportFormatter.writeTime(builder, ExecutionStats.TOOK, took);
        builder.endObject();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // This call order fixes the key order in the report: sample, then average values, then
        // total hits.
        writeTimedCalls(builder, SAMPLE, sampleTook, sampleCalls);
        writeTimedCalls(builder, AVERAGE_VALUES, averageValuesTook, averageValuesCalls);
        writeTimedCalls(builder, TOTAL_HITS, totalHitsTook, totalHitsCalls);
        return builder;
    }

    @Override
    public String toString() {
        // Wraps the fragment in an outer object so the pretty-printed output is a complete JSON
        // document. An IOException is not passed on to the caller.
        try {
            try (OutputStream out = new ByteArrayOutputStream();) {
                XContentBuilder json = XContentFactory.jsonBuilder(out).prettyPrint();
                json.startObject();
                this.toXContent(json, EMPTY_PARAMS);
                json.endObject();
                // Flushing before reading the stream makes sure all buffered content has been
                // written to it.
                json.flush();
                json.close();
                return out.toString();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
