package io.siren.federate.core.h.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.siren.federate.core.task2.TimedOutReport;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Statistics and performance metrics for the search project task.
 *
 * Provides high level performance stats plus additional information per worker.
 */
public class ProjectTaskReport extends TimedOutReport {

    /**
     * Per-worker metrics
     */
    private final List<WorkerReport> workers;

    /**
     * Number of input tuples
     */
    private int tuplesInCount = 0;

    /**
     * Size of input tuples
     */
    private long tuplesInSize = 0;

    /**
     * Accumulates metrics for the task
     */
    public ProjectTaskReport() {
        // Output counts, sizes and timings are not stored here. They are summed from the
        // per-worker reports each time they are read. Only the input counters are set directly.
        this.workers = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * The read order must match writeTo: the parent fields, tuplesInCount as an int, tuplesInSize
     * as a long, then the worker list.
     */
    public ProjectTaskReport(StreamInput in) throws IOException {
        super(in);
        tuplesInCount = in.readInt();
        tuplesInSize = in.readLong();
        workers = Collections.synchronizedList(new ArrayList<>());
        workers.addAll(in.readCollectionAsList(WorkerReport::new));
    }

    /**
     * Creates metrics container for a single worker
     *
     * @return worker metrics container
     */
    WorkerReport newWorkerReport() {
        // Each call registers a new worker report, and the caller takes one per leaf worker. A
        // worker that never runs still counts in the averages below.
        WorkerReport workerReport = new WorkerReport();
        workers.add(workerReport);
        return workerReport;
    }

    /**
     * total hits for this task
     *
     * @return total hits
     */
    public int getTotalHits() {
        return workers.stream().mapToInt(workerReport -> workerReport.totalHits).sum();
    }

    /**
     * Total tuples read into project task
     * @return input tuples
     */
    @Override
    public int getTuplesInCount() {
        return tuplesInCount;
    }

    /**
     * Total size of tuples read into project task
     * @return input size in bytes
     */
    @Override
    public long getDataSize() {
        return tuplesInSize;
    }

    /**
     * Sets the number of input tuples
     */
    public void setTuplesInCount(int tuplesInCount) {
        this.tuplesInCount = tuplesInCount;
    }

    /**
     * Sets the size of input tuples
     */
    public void setTuplesInSize(long tuplesInSize) {
        this.tuplesInSize = tuplesInSize;
    }

    /**
     * Total tuples produced by the task
     * @return output tuples
     */
    @Override
    public int getTuplesOutCount() {
        return workers.stream().mapToInt(workerReport -> workerReport.tuplesOutCount).sum();
    }

    /**
     * Total size of tuples produced by the task
     * @return output size in bytes
     */
    @Override
    public long getTuplesOutSize() {
        return workers.stream().mapToLong(workerReport -> workerReport.tuplesOutSize).sum();
    }

    /**
     * Average worker operation duration
     *
     * @return average worker duration
     */
    public long getAvgTookMillis() {
        // Integer division truncates. For example, workers that took 10 and 11 ms give 21 / 2 =
        // 10. An empty list gives 0 instead of dividing by zero. A worker whose start and stop
        // were never marked adds 0 but still counts in the divisor.
        return workers.size() == 0 ? 0 : workers.stream().mapToLong(workerReport -> workerReport.getTookMillis()).sum() / workers.size();
    }

    /**
     * Average worker time spent on selects
     *
     * @return average worker select duration
     */
    public long getAvgSelectMillis() {
        return workers.size() == 0 ? 0 : workers.stream().mapToLong(workerReport -> workerReport.getSelectTookMillis()).sum() / workers.size();
    }

    /**
     * Average worker time spent on projects
     *
     * @return average worker project duration
     */
    public long getAvgProjectMillis() {
        return workers.size() == 0 ? 0 : workers.stream().mapToLong(workerReport -> workerReport.getProjectTookMillis()).sum() / workers.size();
    }

    /**
     * Task throughput of output tuples in MB/s.
     *
     * @return the task throughput in MB/s
     */
    public String getThroughput() {
        // Bytes per ms times 1000 gives bytes per second, and dividing by 1048576 gives MB. For
        // example, 5,242,880 bytes over 2,000 ms gives 2,621,440 B/s, shown as "2.50 MB/s". A zero
        // duration produces an infinite or NaN value, which is reported as 0.00. Locale.US keeps
        // '.' as the decimal separator.
        double tuplesOutInBytesPerMillis = (double) getTuplesOutSize() / getDurationMillis();
        double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000;
        if (Double.isFinite(tuplesOutInBytesPerSecond)) {
            return String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / 1048576.0);
        } else {
            return "0.00 MB/s";
        }
    }


    /**
     * Serialize the task report including the worker breakdown
     *
     * @param out destination stream
     * @throws IOException if a problem occurs while writing to the stream
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Must stay in the same order as the stream constructor reads.
        super.writeTo(out);
        out.writeInt(tuplesInCount);
        out.writeLong(tuplesInSize);
        out.writeCollection(workers);
    }

    /**
     * Writes task report as JSON with per-worker breakdown
     * @param builder object builder
     * @param params a Params value
     * @return the XContentBuilder with this report appended
     *
     * @throws IOException if a problem occurs while constructing JSON
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Parent fields come first, then a "summary" object, then a "workers" array with one
        // object per worker.
        super.toXContent(builder, params);

        builder.startObject("summary");
        builder.field("total_hits", getTotalHits());
        builder.field("tuples_in_count", tuplesInCount);
        builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", ByteSizeValue.ofBytes(tuplesInSize));
        builder.field("tuples_out_count", getTuplesOutCount());
        builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", ByteSizeValue.ofBytes(getTuplesOutSize()));
        builder.humanReadableField("avg_took_in_millis", "avg_took", new TimeValue(getAvgTookMillis()));
        builder.humanReadableField("avg_select_took_in_millis", "avg_select_took", new TimeValue(getAvgSelectMillis()));
        builder.humanReadableField("avg_project_took_in_millis", "avg_project_took", new TimeValue(getAvgProjectMillis()));
        builder.field("throughput", getThroughput());
        builder.endObject();

        builder.startArray("workers");
        for (WorkerReport workerReport : workers) {
            builder.startObject();
            builder.field("thread_id", workerReport.getThreadId());
            builder.startObject("timestamp");
            builder.humanReadableField("took_in_millis", "took", new TimeValue(workerReport.getTookMillis()));
            builder.field("start_in_millis", workerReport.getStart());
            builder.field("stop_in_millis", workerReport.getStop());
            builder.humanReadableField("select_took_in_millis", "select_took", new TimeValue(workerReport.getSelectTookMillis()));
            builder.field("select_start_in_millis", workerReport.getSelectStart());
            builder.field("select_stop_in_millis", workerReport.getSelectStop());
            builder.humanReadableField("project_took_in_millis", "project_took", new TimeValue(workerReport.getProjectTookMillis()));
            builder.field("project_start_in_millis", workerReport.getProjectStart());
            builder.field("project_stop_in_millis", workerReport.getProjectStop());
            builder.endObject();
            builder.field("total_hits", workerReport.getTotalHitsCount());
            builder.field("tuples_out_count", workerReport.getTuplesOutCount());
            builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", ByteSizeValue.ofBytes(workerReport.getTuplesOutSize()));
            builder.endObject();
        }
        builder.endArray();
        return builder;
    }

    /**
     * Aggregated metrics for a single worker
     */
    public static class WorkerReport implements Writeable {
        /**
         * Timestamps are wall clock milliseconds. Each took value is stop minus start, so a pair
         * that was never marked gives 0.
         */
        private long start;

        private long selectStart;

        private long projectStart;

        private long stop;

        private long selectStop;

        private long projectStop;

        private long threadId;

        private int totalHits;
        private int tuplesOutCount = 0;
        private long tuplesOutSize;

        public WorkerReport(){}

        /**
         * The read order (start, stop, selectStart, selectStop, projectStart, projectStop, hits,
         * count, size, thread id) differs from the field order, and writeTo must match it exactly.
         */
        public WorkerReport(StreamInput in) throws IOException {
            this.start = in.readLong();
            this.stop = in.readLong();
            this.selectStart = in.readLong();
            this.selectStop = in.readLong();
            this.projectStart = in.readLong();
            this.projectStop = in.readLong();
            this.totalHits = in.readInt();
            this.tuplesOutCount = in.readInt();
            this.tuplesOutSize = in.readLong();
            this.threadId = in.readLong();
        }

        /**
         * Sets a worker start time
         */
        public void markStart() {
            this.start = System.currentTimeMillis();
        }

        /**
         * Gets the worker start time
         *
         * @return start time in ms since epoch
         */
        public long getStart() {
            return start;
        }

        /**
         * Sets the worker task select start time
         */
        public void markSelectStart() {
            this.selectStart = System.currentTimeMillis();
        }

        /**
         * Gets the worker task select start time
         *
         * @return start time in ms since epoch
         */
        public long getSelectStart() {
            return selectStart;
        }

        /**
         * Sets the worker task project start time
         */
        public void markProjectStart() {
            this.projectStart = System.currentTimeMillis();
        }

        /**
         * Gets the worker task project start time
         *
         * @return start time in ms since epoch
         */
        public long getProjectStart() {
            return projectStart;
        }

        /**
         * Sets a worker stop time
         */
        public void markStop() {
            this.stop = System.currentTimeMillis();
        }

        /**
         * Gets the worker stop time
         *
         * @return stop time in ms since epoch
         */
        public long getStop() {
            return stop;
        }

        /**
         * Sets the worker task select stop time
         */
        public void markSelectStop() {
            this.selectStop = System.currentTimeMillis();
        }

        /**
         * Gets the worker task select stop time
         *
         * @return stop time in ms since epoch
         */
        public long getSelectStop() {
            return selectStop;
        }

        /**
         * Sets the worker task project stop time
         */
        public void markProjectStop() {
            this.projectStop = System.currentTimeMillis();
        }

        /**
         * Gets the worker task project stop time
         *
         * @return stop time in ms since epoch
         */
        public long getProjectStop() {
            return projectStop;
        }

        /**
         * Sets total hits for a single worker
         *
         * @param totalHits number of hits
         */
        public void setTotalHits(int totalHits) {
            this.totalHits = totalHits;
        }

        /**
         * Gets total hits for a single worker
         *
         * @return 	number of hits
         */
        public int getTotalHitsCount() {
            return totalHits;
        }

        /**
         * Set total tuples out size for a single worker
         *
         * @param tuplesOutSize size of output tuples in bytes
         */
        public void setTuplesOutSize(long tuplesOutSize) {
            // Replaces rather than adds. The worker calls this after collection with the
            // collector's byte total, which overwrites anything added through addTuplesOutSize.
            this.tuplesOutSize = tuplesOutSize;
        }

        /**
         * Add a single tuple out size for a single worker
         *
         * @param tuplesOutSize size of output tuple in bytes
         */
        public void addTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize += tuplesOutSize;
        }

        /**
         * Gets total tuples out size for a single worker
         *
         * @return 	size of output tuples in bytes
         */
        public long getTuplesOutSize() {
            return tuplesOutSize;
        }

        /**
         * Sets total tuples out count for a single worker
         *
         * @param tuplesOutCount number of output tuples
         */
        public void setTuplesOutCount(int tuplesOutCount) {
            // Replaces rather than adds. The worker calls this with the collector's packet count
            // once the leaf is done.
            this.tuplesOutCount = tuplesOutCount;
        }

        /**
         * Adds a tuple to the out count for a single worker
         *
         * @param tuplesOutCount number of output tuples
         */
        public void addTuplesOutCount(int tuplesOutCount) {
            this.tuplesOutCount += tuplesOutCount;
        }

        /**
         * Gets total tuples out count for a worker
         *
         * @return 	number of output tuples
         */
        public int getTuplesOutCount() {
            return tuplesOutCount;
        }

        /**
         * Only meaningful after both markStart and markStop.
         */
        public long getTookMillis() {
            return stop - start;
        }

        public long getSelectTookMillis() {
            return selectStop - selectStart;
        }

        public long getProjectTookMillis() {
            return projectStop - projectStart;
        }

        public void setThreadId(long threadId) { this.threadId = threadId;}
        public long getThreadId() {
            return threadId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeLong(start);
            out.writeLong(stop);
            out.writeLong(selectStart);
            out.writeLong(selectStop);
            out.writeLong(projectStart);
            out.writeLong(projectStop);
            out.writeInt(totalHits);
            out.writeInt(tuplesOutCount);
            out.writeLong(tuplesOutSize);
            out.writeLong(threadId);
        }
    }
}
