/*
 * Holds the execution report for a shard search-and-project task: task-level input counts set
 * once, plus one WorkerReport per leaf worker whose hits, output counts, sizes and timings are
 * summed or averaged on demand. It is written to the Elasticsearch stream format in a fixed field
 * order that the stream constructors read back, and rendered as a "summary" object followed by a
 * "workers" array.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.task.ExecutionReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class SearchReport extends ExecutionReport {
    private int tuplesInCount = 0;
    private long tuplesInSize = 0;

    /**
     * Wrapped in a synchronized list, so adds from startWorkerReport are serialized on the list's
     * lock.
     */
    private final List<WorkerReport> workerReports;

    public SearchReport() {
        workerReports = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Reads the parent fields, then tuplesInCount, tuplesInSize and the worker list, the same
     * order writeTo writes them; changing one side alone breaks decoding.
     */
    public SearchReport(StreamInput in) throws IOException {
        super(in);
        tuplesInCount = in.readInt();
        tuplesInSize = in.readLong();
        workerReports = Collections.synchronizedList(new ArrayList<>());
        workerReports.addAll(in.readList(WorkerReport::new));
    }

    /**
     * Creates an empty worker report and registers it, so its later updates show up in every sum
     * and average here.
     */
    WorkerReport startWorkerReport() {
        WorkerReport workerReport = new WorkerReport();
        workerReports.add(workerReport);
        return workerReport;
    }

    public int getTotalHits() {
        // With no workers every sum here is 0.
        return workerReports.stream().mapToInt(WorkerReport::getTotalHits).sum();
    }

    @Override
    public int getTuplesInCount() {
        return this.tuplesInCount;
    }

    @Override
    public long getTuplesInSize() {
        return this.tuplesInSize;
    }

    public void setTuplesInCount(int n) {
        this.tuplesInCount = n;
    }

    public void setTuplesInSize(long sz) {
        this.tuplesInSize= sz;
    }

    @Override
    public int getTuplesOutCount() {
        return workerReports.stream().mapToInt(WorkerReport::getTuplesOutCount).sum();
    }

    @Override
    public long getTuplesOutSize() {
        return workerReports.stream().mapToLong(WorkerReport::getTuplesOutSize).sum();
    }

    public long getAvgTookMillis() {
        // Integer average over workers, rounding down: took times of 10 and 15 ms give 25 / 2 =
        // 12. Zero workers yield 0 rather than a division by zero.
        return workerReports.size() == 0 ? 0 : workerReports.stream().mapToLong(workerReport -> workerReport.getTookMillis()).sum() / workerReports.size();
    }

    public long getAvgSelectTookMillis() {
        return workerReports.size() == 0 ? 0 : workerReports.stream().mapToLong(workerReport -> workerReport.getSelectTookMillis()).sum() / workerReports.size();
    }

    public long getAvgProjectTookMillis() {
        return workerReports.size() == 0 ? 0 : workerReports.stream().mapToLong(workerReport -> workerReport.getProjectTookMillis()).sum() / workerReports.size();
    }

    /**
     * Output bytes over the task's took time, converted to MiB per second: 10,485,760 bytes in
     * 5,000 ms is 2,097.152 bytes/ms, then 2,097,152 bytes/s, shown as 2.00 MB/s.
     */
    public String getThroughput() {
        // bytes per millisecond
        double tuplesOutInBytesPerMillis = (double) getTuplesOutSize() / getTookMillis();
        // bytes per second
        double tuplesOutInBytesPerSecond =tuplesOutInBytesPerMillis * 1000;
        // A took time of 0 makes the quotient infinite, or NaN when no bytes were written, so both
        // fall back to 0.00 MB/s.
        if (Double.isFinite(tuplesOutInBytesPerSecond)) {
            // Locale.US keeps the decimal separator a dot whatever the default locale is.
            return String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / 1_048_576);
        } else {
            return "0.00 MB/s";
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Field order here must match the StreamInput constructor.
        super.writeTo(out);
        out.writeInt(tuplesInCount);
        out.writeLong(tuplesInSize);
        out.writeList(workerReports);
    }

    @Override
    public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.innerToXContent(builder, params);

        builder.startObject("summary");
        {
            builder.field("total_hits", getTotalHits());
            builder.field("tuples_in_count", tuplesInCount);
            // humanReadableField always writes the raw value and adds the readable form only when
            // the builder is in human-readable mode.
            builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(tuplesInSize));
            builder.field("tuples_out_count", getTuplesOutCount());
            builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(getTuplesOutSize()));
            builder.humanReadableField("avg_took_in_millis", "avg_took", new TimeValue(getAvgTookMillis()));
            builder.humanReadableField("avg_select_took_in_millis", "avg_select_took", new TimeValue(getAvgSelectTookMillis()));
            builder.humanReadableField("avg_project_took_in_millis", "avg_project_took", new TimeValue(getAvgProjectTookMillis()));
            builder.field("throughput", getThroughput());
        }
        builder.endObject();

        builder.startArray("workers");
        // One object per worker, in the order the reports were started.
        for (WorkerReport workerReport : workerReports) {
            builder.startObject();
            {
                builder.field("thread_id", workerReport.getThreadId());
                builder.startObject("timestamp");
                {
                    builder.humanReadableField("took_in_millis", "took", new TimeValue(workerReport.getTookMillis()));
                    builder.field("start_in_millis", workerReport.getStartTime());
                    builder.field("stop_in_millis", workerReport.getStopTime());
                    builder.humanReadableField("select_took_in_millis", "select_took", new TimeValue(workerReport.getSelectTookMillis()));
                    builder.field("select_start_in_millis", workerReport.getSelectStartTime());
                    builder.field("select_stop_in_millis", workerReport.getSelectStopTime());
                    builder.humanReadableField("project_took_in_millis", "project_took", new TimeValue(workerReport.getProjectTookMillis()));
                    builder.field("project_start_in_millis", workerReport.getProjectStartTime());
                    builder.field("project_stop_in_millis", workerReport.getProjectStopTime());
                }
                builder.endObject();
                builder.field("total_hits", workerReport.getTotalHits());
                builder.field("tuples_out_count", workerReport.getTuplesOutCount());
                builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(workerReport.getTuplesOutSize()));
            }
            builder.endObject();
        }
        builder.endArray();

        return builder;
    }

    /**
     * Per-worker figures; times are wall-clock milliseconds from System.currentTimeMillis, so each
     * took value is stop minus start and is only meaningful once both marks are set.
     */
    public static class WorkerReport implements Writeable {
        private long startTime;
        private long selectStartTime;
        private long projectStartTime;
        private long stopTime;
        private long selectStopTime;
        private long projectStopTime;
        private int totalHits;
        private int tuplesOutCount = 0;
        private long tuplesOutSize;
        private long threadId;

        public WorkerReport() {
        }

        /**
         * Reads fields in the order writeTo writes them, start/stop pairs first and threadId last.
         */
        public WorkerReport(StreamInput in) throws IOException {
            this.startTime = in.readLong();
            this.stopTime = in.readLong();
            this.selectStartTime = in.readLong();
            this.selectStopTime = in.readLong();
            this.projectStartTime = in.readLong();
            this.projectStopTime = in.readLong();
            this.totalHits = in.readInt();
            this.tuplesOutCount = in.readInt();
            this.tuplesOutSize = in.readLong();
            this.threadId = in.readLong();
        }

        public void markStart() {
            this.startTime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return this.startTime;
        }

        public void markSelectStart() {
            this.selectStartTime = System.currentTimeMillis();
        }

        public long getSelectStartTime() {
            return this.selectStartTime;
        }

        public void markProjectStart() {
            this.projectStartTime = System.currentTimeMillis();
        }

        public long getProjectStartTime() {
            return this.projectStartTime;
        }

        public void markStop() {
            this.stopTime = System.currentTimeMillis();
        }

        public long getStopTime() {
            return this.stopTime;
        }

        public void markSelectStop() {
            this.selectStopTime = System.currentTimeMillis();
        }

        public long getSelectStopTime() {
            return this.selectStopTime;
        }

        public void markProjectStop() {
            this.projectStopTime = System.currentTimeMillis();
        }

        public long getProjectStopTime() {
            return this.projectStopTime;
        }

        public void setTotalHits(int totalHits) {
            this.totalHits = totalHits;
        }

        public int getTotalHits() {
            return this.totalHits;
        }

        public void setTuplesOutSize(long bytes) {
            this.tuplesOutSize = bytes;
        }

        public long getTuplesOutSize() {
            return this.tuplesOutSize;
        }

        public void setTuplesOutCount(int tuplesOutCount) {
            this.tuplesOutCount = tuplesOutCount;
        }

        public int getTuplesOutCount() {
            return this.tuplesOutCount;
        }

        public long getTookMillis() {
            // If markStop was never called, stopTime stays 0 and the result is negative.
            return stopTime - startTime;
        }

        public long getSelectTookMillis() {
            // Unset marks stay 0, giving 0 when neither was marked.
            return selectStopTime - selectStartTime;
        }

        public long getProjectTookMillis() {
            return projectStopTime - projectStartTime;
        }

        public void setThreadId(long threadId) {
            this.threadId = threadId;
        }

        public long getThreadId() {
            return this.threadId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Must stay in step with the StreamInput constructor; a mismatch shifts every later
            // field.
            out.writeLong(this.startTime);
            out.writeLong(this.stopTime);
            out.writeLong(this.selectStartTime);
            out.writeLong(this.selectStopTime);
            out.writeLong(this.projectStartTime);
            out.writeLong(this.projectStopTime);
            out.writeInt(this.totalHits);
            out.writeInt(this.tuplesOutCount);
            out.writeLong(this.tuplesOutSize);
            out.writeLong(this.threadId);
        }
    }
}
