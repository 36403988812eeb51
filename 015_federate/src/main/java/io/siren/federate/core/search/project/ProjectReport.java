/*
 * Collects the statistics of a shard-level project search. The report holds an input tuple count
 * and size, set once through the setters, and one WorkerReport per worker, registered through
 * markStart. Totals and averages are derived from the worker list each time they are asked for.
 * The report and each WorkerReport are written to a StreamOutput and read back through their
 * StreamInput constructors, so writeTo and those constructors must keep the same field order.
 * toXContent writes the inherited fields, then a summary object computed from the workers, then
 * one object per worker.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.task.ReportFormatter;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.pipeline.TimingReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The project search report.
 */
public class ProjectReport extends TimedOutTaskReport {
    /**
     * Input count and size come only from setDataInCount and setDataInSize, never from the
     * workers, and stay 0 until set.
     */
    private int dataInCount = 0;
    private long dataInSize = 0;
    private final List<WorkerReport> workerReports;

    public ProjectReport() {
        // The list goes through a synchronized wrapper, so each add from markStart is
        // synchronized.
        this.workerReports = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Reads in exactly the order writeTo writes: inherited fields, the count as an int, the size
     * as a long, then the worker list.
     */
    public ProjectReport(StreamInput in) throws IOException {
        super(in);
        dataInCount = in.readInt();
        dataInSize = in.readLong();
        workerReports = Collections.synchronizedList(new ArrayList<>());
        workerReports.addAll(in.readCollectionAsList(WorkerReport::new));
    }

    /**
     * Creates and registers a worker report and returns it. The caller fills it in, and every
     * aggregate below reads it back from the list.
     */
    WorkerReport markStart() {
        var workerReport = new WorkerReport();
        workerReports.add(workerReport);
        return workerReport;
    }

    public int getTotalHits() {
        // Sum of each worker's totalHits; 0 when no worker is registered.
        return workerReports.stream().mapToInt(workerReport -> workerReport.totalHits).sum();
    }

    @Override
    public int getNumNodes() {
        // Returns the input tuple count set through setDataInCount.
        return dataInCount;
    }

    @Override
    public long getTotalBytes() {
        return dataInSize;
    }

    public void setDataInCount(int dataInCount) {
        this.dataInCount = dataInCount;
    }

    public void setDataInSize(long dataInSize) {
        this.dataInSize = dataInSize;
    }

    @Override
    public int getShardCount() {
        // Sums each worker's data-out count; the summary writes it as data_out_count.
        return workerReports.stream().mapToInt(workerReport -> workerReport.getDataOutCount()).sum();
    }

    @Override
    public long getTotalTimeMillis() {
        // Sums each worker's data-out size. The summary writes this value as data_out_size, and
        // markEnd passes it to formatPercent.
        return workerReports.stream().mapToLong(workerReport -> workerReport.getDataOutSize()).sum();
    }

    public long getAvgTook() {
        // Integer mean that truncates: workers taking 10 and 15 ms give 25 / 2 = 12. The size
        // check avoids a division by zero when no worker is registered.
        return workerReports.size() == 0 ? 0L :
            workerReports.stream().mapToLong(workerReport -> workerReport.getTookInMillis()).sum() / workerReports.size();
    }

    public long getAvgSelectTook() {
        return workerReports.size() == 0 ? 0L :
                workerReports.stream().mapToLong(workerReport -> workerReport.getSelectTook()).sum() / workerReports.size();
    }

    public long getAvgProjectTook() {
        return workerReports.size() == 0 ? 0L :
                workerReports.stream().mapToLong(workerReport -> workerReport.getProjectTook()).sum() / workerReports.size();
    }

    public long getAvgWaitingTook() {
        // Takes a double average and casts it, which also truncates: 10 and 15 ms give 12.5, then
        // 12. The isEmpty guard is needed because getAsDouble throws on an empty stream.
        return workerReports.isEmpty() ? 0L :
                (long) workerReports.stream().mapToLong(TaskMetrics::getWaitingTookInMillis).average().getAsDouble();
    }

    public String getThroughput() {
        // Formats the input size over the whole report's took time.
        return ReportFormatter.formatThroughput(dataInSize, getTookInMillis());
    }

    public String markEnd() {
        // Formats the input size against the summed worker output size as a percentage string; the
        // summary writes it as data_ratio.
        return ReportFormatter.formatPercent(dataInSize, getTotalTimeMillis());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Write order must mirror the StreamInput constructor.
        super.writeTo(out);
        out.writeInt(dataInCount);
        out.writeLong(dataInSize);
        out.writeCollection(workerReports);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Inherited fields come first, followed by the summary object and the workers array.
        super.toXContent(builder, params);
        builder.startObject("summary");
        writeSummary(builder);
        builder.endObject();

        builder.startArray("workers");
        // Each worker writes its own complete object into the array.
        for (WorkerReport workerReport : workerReports) {
            workerReport.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }

    private XContentBuilder writeSummary(XContentBuilder builder) throws IOException {
        // Every summary value is recomputed from the worker list at write time.
        builder.field("total_hits", getTotalHits());

        builder.field("data_in_count", dataInCount);
        ReportFormatter.writeSize(builder, "data_in_size", dataInSize);
        builder.field("data_out_count", getShardCount());
        ReportFormatter.writeSize(builder, "data_out_size", getTotalTimeMillis());

        ReportFormatter.writeTime(builder, "avg_waiting_took", getAvgWaitingTook());
        ReportFormatter.writeTime(builder, "avg_took", getAvgTook());
        ReportFormatter.writeTime(builder, "avg_select_took", getAvgSelectTook());
        ReportFormatter.writeTime(builder, "avg_project_took", getAvgProjectTook());
        builder.field("throughput", getThroughput());
        builder.field("data_ratio", markEnd());
        return builder;
    }

    /**
     * The search report for an individual worker.
     */
    public static class WorkerReport extends TaskMetrics implements ToXContentObject {
        // Select phase runs from startMillis to selectStopMillis,
        // project phase from selectStartMillis to projectStopMillis
        private long startMillis;

        /**
         * getProjectTook and the project_took range use selectStartMillis as the start of the
         * project phase.
         */
        private long selectStartMillis;
        private long selectStopMillis;

        private long projectStopMillis;

        // Pipeline statistics
        private final TimingReport stats;

        /**
         * Set through setTotalHits and summed by ProjectReport.getTotalHits.
         */
        private int totalHits;

        public WorkerReport() {
            // A fresh TimingReport; the stream constructor instead reads one from the stream last.
            stats = new TimingReport();
        }

        public WorkerReport(StreamInput in) throws IOException {
            super(in);
            // Reads startMillis, selectStopMillis, selectStartMillis, projectStopMillis, then
            // totalHits and finally stats, the same order writeTo uses.
            startMillis = in.readLong();
            selectStopMillis = in.readLong();
            selectStartMillis = in.readLong();
            projectStopMillis = in.readLong();
            totalHits = in.readInt();
            stats = new TimingReport(in);
        }

        public TimingReport getStats() {
            return stats;
        }

        public void markStart2() {
            // Each mark records wall-clock milliseconds at the time of the call.
            startMillis = System.currentTimeMillis();
        }

        public long getStartMillis() {
            return startMillis;
        }

        public void markSelectStart() {
            selectStartMillis = System.currentTimeMillis();
        }

        public long getSelectStartMillis() {
            return selectStartMillis;
        }

        public void markSelectStop() {
            selectStopMillis = System.currentTimeMillis();
        }

        public long getSelectStopMillis() {
            return selectStopMillis;
        }

        public void markProjectStop() {
            projectStopMillis = System.currentTimeMillis();
        }

        public long getProjectStopMillis() {
            return projectStopMillis;
        }

        public void setTotalHits(int totalHits) {
            this.totalHits = totalHits;
        }

        public int getTotalHits() {
            return totalHits;
        }

        public long getSelectTook() {
            // Start 1000 and select stop 1250 give 250. If markSelectStop was never called, the
            // field is 0 and the result is negative.
            return selectStopMillis - startMillis;
        }

        public long getProjectTook() {
            // A select start of 1250 and a project stop of 1600 give 350.
            return projectStopMillis - selectStartMillis;
        }

        @Override
        public void setThreadId(long threadId) {
            // threadId is inherited from TaskMetrics. The worker sets it from the thread that runs
            // it.
            this.threadId = threadId;
        }

        @Override
        public long getThreadId() {
            return threadId;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // Must stay in the same order as the StreamInput constructor, including the
            // selectStop-before-selectStart swap.
            out.writeLong(startMillis);
            out.writeLong(selectStopMillis);
            out.writeLong(selectStartMillis);
            out.writeLong(projectStopMillis);
            out.writeInt(totalHits);
            stats.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.startObject();
            builder.field("thread_id", getThreadId());
            builder.startObject("timestamp");
            writeTimings(builder);
            builder.endObject();
            builder.field("total_hits", getTotalHits());
            builder.field("data_in_count", dataInCount);
            ReportFormatter.writeSize(builder, "data_in_size", dataInSize);
            builder.field("data_out_count", getDataOutCount());
            ReportFormatter.writeSize(builder, "data_out_size", getDataOutSize());
            builder.field("throughput", getDataInThroughput());
            builder.field("project_throughput",
                    ReportFormatter.formatThroughput(dataInSize, getProjectTook()));
            builder.field("data_ratio", getDataOutThroughput());
            // Pipeline statistics are nested as a field and receive the same params.
            builder.field("pipeline", stats, params);
            builder.endObject();
            return builder;
        }

        private XContentBuilder writeTimings(XContentBuilder builder) throws IOException {
            // The overall took range uses the inherited start and stop timestamps. The select and
            // project ranges use this class's own marks.
            ReportFormatter.writeTimeRange(builder, "took",
                    "start_in_millis", "stop_in_millis",
                    getStartTimestamp(), getStopTimestamp());
            ReportFormatter.writeTime(builder, "waiting_took", getWaitingTookInMillis());
            ReportFormatter.writeTimeRange(builder, "select_took",
                    "select_start_in_millis", "select_stop_in_millis",
                    getStartMillis(), getSelectStopMillis());
            ReportFormatter.writeTimeRange(builder, "project_took",
                    "project_start_in_millis", "project_stop_in_millis",
                    getSelectStartMillis(), getProjectStopMillis());
            return builder;
        }
    }
}
