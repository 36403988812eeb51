/*
 * Base report of a task run: start and end wall-clock times plus one UploadMetric per data upload,
 * each with timing, transfer stats, node count and thread. Reports move between nodes through
 * writeReport and readReport, which put the concrete class name ahead of the fields so the right
 * subclass can be rebuilt. They render to XContent with raw and human-readable timings and
 * throughputs. Subclasses supply node, byte, shard and time totals and may append their own fields
 * after the base ones, both on the stream and in XContent.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.packet.TransferStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TaskReport implements Writeable, ToXContent {
    private long startTimestamp;
    private long endTimestamp;
    /**
     * Upload entries in the order they were added; the list is mutable, and getUploads hands out
     * this same list.
     */
    private final List<UploadMetric> uploads;

    public TaskReport() {
        uploads=new ArrayList<>();
    }

    /**
     * Read order mirrors writeTo: start, end, upload count, then that many UploadMetric entries;
     * the count also presizes the list.
     */
    public TaskReport(StreamInput in) throws IOException {
        this.startTimestamp = in.readLong();
        this.endTimestamp=in.readLong();
        int size=in.readInt();
        this.uploads=new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.uploads.add(new UploadMetric(in));
        }
    }

    /**
     * markStart, markEnd and addUpload are package-private, so only code in this package records
     * the run.
     */
    void markStart() {
        startTimestamp = System.currentTimeMillis();
    }

    void markEnd() {
        endTimestamp = System.currentTimeMillis();
    }

    void addUpload(long startTimestamp, long stopTimestamp, long waitingTookInMillis, TransferStats report, int numNodes, long threadId) {
        uploads.add(new UploadMetric(startTimestamp, stopTimestamp, waitingTookInMillis, report, numNodes, threadId));
    }

    public long getTookInMillis() {
        return endTimestamp - startTimestamp;
    }

    public List<UploadMetric> getUploads() {
        return uploads;
    }

    public abstract int getNumNodes();

    public abstract long getTotalBytes();

    public abstract int getShardCount();

    public abstract long getTotalTimeMillis();

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(startTimestamp);
        out.writeLong(endTimestamp);
        out.writeInt(uploads.size());
        for (UploadMetric uploadMetric : uploads) {
            uploadMetric.writeTo(out);
        }
    }

    // The class name goes first so that readReport can rebuild the concrete subclass
    public static void writeReport(TaskReport report, StreamOutput out) throws IOException {
        out.writeString(report.getClass().getName());
        report.writeTo(out);
    }

    /**
     * Counterpart of writeReport: the named class must be a TaskReport subclass with a public
     * constructor taking a StreamInput, and that constructor reads the rest of the stream.
     */
    public static TaskReport readReport(StreamInput in) throws IOException {
        String className=in.readString();
        try {
            TaskReport context=Class.forName(className).asSubclass(TaskReport.class).getConstructor(StreamInput.class).newInstance(in);
            return context;
        } catch (Exception e) {
            // Any failure, including a missing class, a wrong type or an error inside that
            // constructor, becomes an IOException that keeps the original as its cause.
            throw new IOException("Cannot deserialise the task report object", e);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Writes fields into an object the caller has already opened, unlike UploadMetric, which
        // opens and closes its own; TimedOutTaskReport calls this first and then adds timed_out.
        builder.startObject(ReportFields.TIMESTAMP);
        ReportFormatter.writeTimeRange(builder, "took", ReportFields.START_IN_MILLIS, ReportFields.STOP_IN_MILLIS, startTimestamp, endTimestamp);
        builder.endObject();

        builder.startArray("uploads");
        for (UploadMetric uploadMetric : uploads) {
            uploadMetric.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }


    /**
     * Field names shared by the timestamp objects of the report and of each upload.
     */
    public final static class ReportFields {
        public static final String TIMESTAMP="timestamp";
        public static final String TOOK="took";
        public static final String START_IN_MILLIS="start_in_millis";
        public static final String STOP_IN_MILLIS="stop_in_millis";
    }

    /**
     * One upload's record: start and stop times, waiting time, transfer stats, node count and
     * thread id, with throughputs derived when it is written to XContent.
     */
    public final static class UploadMetric implements Writeable, ToXContentObject {
        private final long startTimestamp;
        private final long stopTimestamp;
        private final long waitingTookInMillis;
        private final TransferStats report;
        private final int numNodes;
        private final long threadId;

        UploadMetric(StreamInput in) throws IOException {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order that writeTo writes the fields.
            this(in.readLong(), in.readLong(), in.readLong(), new TransferStats(in), in.readInt(), in.readLong());
        }

        UploadMetric(long startTimestamp, long stopTimestamp, long waitingTookInMillis, TransferStats report, int numNodes, long threadId) {
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
            this.waitingTookInMillis = waitingTookInMillis;
            this.report = report;
            this.numNodes = numNodes;
            this.threadId = threadId;
        }

        public long getWaitingTookInMillis() {
            return waitingTookInMillis;
        }

        public TransferStats getReport() {
            return report;
        }

        public long getTookInMillis() {
            return stopTimestamp-startTimestamp;
        }

        private long getStartTimestamp() {
            return startTimestamp;
        }

        private long getStopTimestamp() {
            return stopTimestamp;
        }

        public int getNumNodes() {
            return numNodes;
        }

        private long getThreadId() {
            return threadId;
        }

        /**
         * Counts the payload once per node. Example: 1048576 bytes sent to 2 nodes over 1000 ms is
         * 2097152 bytes/s, shown as 2.00 MB/s.
         */
        private String getTotalThroughput() {
            long length= report.getSizeInBytes();
            return ReportFormatter.formatThroughput(length*numNodes, getTookInMillis());
        }

        // Network time is the total time minus the serialization time
        private String getNetworkThroughput() {
            long length= report.getSizeInBytes();
            // With the same upload and 500 ms of serialization, 2097152 bytes over the remaining
            // 500 ms gives 4.00 MB/s; if serialization takes the whole upload, the time is zero
            // and the result is 0.00 MB/s.
            return ReportFormatter.formatThroughput(length*numNodes, getTookInMillis()-report.getElapsedTime());
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.startObject();

            builder.field("thread_id", getThreadId());

            builder.startObject(ReportFields.TIMESTAMP);
            ReportFormatter.writeTimeRange(builder, "took", ReportFields.START_IN_MILLIS, ReportFields.STOP_IN_MILLIS, startTimestamp, stopTimestamp);
            ReportFormatter.writeTime(builder,"data_serialization_took", report.getElapsedTime());
            ReportFormatter.writeTime(builder,"waiting_took", waitingTookInMillis);
            builder.endObject();

            ReportFormatter.writeSize(builder, "length", report.getSizeInBytes());

            builder.field("number_of_nodes", getNumNodes());

            builder.startObject("throughput");

            builder.field("total", getTotalThroughput());

            // The serialization rate is formatted by TransferStats itself rather than by
            // ReportFormatter.
            builder.field("data_serialization", report.describeRate());

            builder.field("network", getNetworkThroughput());

            builder.endObject();

            builder.endObject();
            return builder;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Field order must match the StreamInput constructor above, with the stats written by
            // TransferStats between the waiting time and the node count.
            out.writeLong(startTimestamp);
            out.writeLong(stopTimestamp);
            out.writeLong(waitingTookInMillis);
            report.writeTo(out);
            out.writeInt(numNodes);
            out.writeLong(threadId);
        }
    }

}
