/*
 * Holds the timing and per-upload metrics shared by every task report, and lets a report of any
 * subclass be sent over the wire and rendered as XContent. markStart and markStop stamp the task's
 * own times, and one UploadMetric is added per data upload; subclasses supply the data in and out
 * figures. writeReport writes the concrete class name first, and readReport uses it to call that
 * class's StreamInput constructor. Each subclass therefore needs such a public constructor,
 * reading its fields in the order its writeTo writes them.
 */
package io.siren.federate.core.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.siren.federate.core.action.data.transfer.TransferReport;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TaskReport implements Writeable, ToXContent {

    /**
     * Wall-clock milliseconds that stay 0 until marked, so getTookInMillis is 0 before the start
     * is marked, and start 1000 with no stop gives -1000.
     */
    private long startTime;
    private long stopTime;


    /**
     * The metrics for task data uploading to other nodes
     */
    private final List<UploadMetric> uploadMetrics;

    public TaskReport() {
        this.uploadMetrics = new ArrayList<>();
    }

    public TaskReport(StreamInput in) throws IOException {
        startTime = in.readLong();
        stopTime = in.readLong();
        // Reads in writeTo's order: start, stop, then an int count followed by that many upload
        // metrics.
        int size = in.readInt();
        this.uploadMetrics = new ArrayList<>(size);
        for(int i=0; i<size; i++){
            this.uploadMetrics.add(new UploadMetric(in));
        }
    }

    void markStart() {
        startTime = System.currentTimeMillis();
    }

    void markStop() {
        this.stopTime = System.currentTimeMillis();
    }

    /**
     * Records the metrics of a data upload
     */
    void addUploadMetric(long startTimestamp, long stopTimestamp,  long waitingTookInMillis, TransferReport report, int numNodes, long threadId) {
        // The list is a plain ArrayList with no locking here, so concurrent callers must order
        // their own calls.
        this.uploadMetrics.add(new UploadMetric(startTimestamp, stopTimestamp, waitingTookInMillis,report,numNodes, threadId));
    }

    /**
     * The duration of the task in milliseconds
     *
     * @return the duration in milliseconds
     */
    public long getTookInMillis() {
        return stopTime - startTime;
    }

    /**
     * The data upload metrics
     *
     * @return the list containing the data upload metrics
     */
    public List<UploadMetric> getUploadMetrics() {
        // Returns the live list, not a copy, so changes made by the caller appear in the report
        // and its serialized form.
        return uploadMetrics;
    }

    public abstract int getDataInCount();

    public abstract long getDataInSize();

    public abstract int getDataOutCount();

    public abstract long getDataOutSize();

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(startTime);
        out.writeLong(stopTime);
        out.writeInt(uploadMetrics.size());
        for (UploadMetric uploadMetric : uploadMetrics) {
            uploadMetric.writeTo(out);
        }
    }


    /*
    * Serialise the type of the report
    * */
    public static void writeReport(TaskReport report, StreamOutput out) throws IOException {
        // The fully qualified class name goes first so that readReport can choose the subclass; a
        // TimeoutTaskReport subclass then writes the base fields followed by its timed-out flag.
        out.writeString(report.getClass().getName());
        report.writeTo(out);
    }

    /*
    * Deserialise the type of the report
    * */
    public static TaskReport readReport(StreamInput in) throws IOException {
        String className = in.readString();
        try {
            // Loads the named class, checks that it extends TaskReport and calls its StreamInput
            // constructor, which consumes the rest of the stream; any failure, including a class
            // outside TaskReport, becomes an IOException.
            return Class.forName(className).asSubclass(TaskReport.class).getConstructor(StreamInput.class).newInstance(in);
        } catch (Exception e) {
            throw new IOException("Cannot deserialise the task report object", e);
        }
    }


    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes a named timestamp object and an uploads array with one entry per UploadMetric
        // into an object that the caller must already have opened.
        builder.startObject(ReportFields.TIMESTAMP);
        ReportFormatter.writeTimeRange(builder,ReportFields.TOOK, ReportFields.START_IN_MILLIS, ReportFields.STOP_IN_MILLIS, startTime, stopTime);
        builder.endObject();
        builder.startArray("uploads");
        for(UploadMetric uploadMetric: uploadMetrics){
            uploadMetric.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }

    public static final class ReportFields {

        public static final String TIMESTAMP = "timestamp";
        public static final String TOOK="took";
        public static final String START_IN_MILLIS = "start_in_millis";
        public static final String STOP_IN_MILLIS = "stop_in_millis" ;
    }

    public static final class UploadMetric implements Writeable, ToXContentObject {

        /**
         * The timestamp marking the start of the execution
         */
        private final long startTime;

        /**
         * The timestamp marking the end of the execution
         */
        private final long stopTime;
        /**
         * The duration of waiting for available threads
         */
        private final long waitingTookInMillis;
        /*
         * The report of the specific upload
         */
        private final TransferReport report;
        /*
         * The number of nodes across which this upload was done
         */
        private final int numNodes;

        /*
         * The id of the thread handling this upload
         */
        private final long threadId;

        UploadMetric(final StreamInput in) throws IOException {
            // Java evaluates arguments left to right, so this reads start, stop, waiting, the
            // transfer report, the node count and the thread id, which matches writeTo's order.
            this(in.readLong(), in.readLong(), in.readLong(), new TransferReport(in), in.readInt(), in.readLong());
        }


        UploadMetric(final long startTimestamp, final long stopTimestamp, final long waitingTookInMillis, final TransferReport report, final int numNodes, final long threadId) {
            this.startTime = startTimestamp;
            this.stopTime = stopTimestamp;
            this.waitingTookInMillis = waitingTookInMillis;
            this.report = report;
            this.numNodes = numNodes;
            this.threadId = threadId;
        }

        public long getWaitingTookInMillis() {
            return waitingTookInMillis;
        }

        public TransferReport getReport() {
            return report;
        }

        /**
         * The duration of the task in milliseconds
         *
         * @return the duration in milliseconds
         */
        public long getTookInMillis() {
            return stopTime - startTime;
        }

        private long getStartTime() {
            return startTime;
        }

        private long getStopTime() {
            return stopTime;
        }

        public int getNumNodes() {
            return numNodes;
        }

        private long getThreadId() {
            return threadId;
        }

        /**
         * @return the throughput across all target nodes, including serialization and network.
         */
        private String getTotalThroughput() {
            long length = report.getSizeInBytes();
            // Counts the bytes once per target node, so 1000 bytes sent to 3 nodes in 500 ms is
            // formatted as 3000 bytes over 500 ms.
            return ReportFormatter.formatThroughput(length * numNodes, getTookInMillis());
        }

        /**
         * @return the network throughput across all target nodes, excluding serialization.
         */
        private String getNetworkThroughput() {
            long length = report.getSizeInBytes();
            // Takes the report's total time, shown as data_serialization_took, away from the took
            // time: took 500 with a total time of 200 gives 3000 bytes over 300 ms.
            return ReportFormatter.formatThroughput(length * numNodes, getTookInMillis() - report.getTotalTime());
        }


        @Override
        public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
            builder.startObject();
            builder.field("thread_id", getThreadId());
            builder.startObject("timestamp");
            ReportFormatter.writeTimeRange(builder,ReportFields.TOOK, ReportFields.START_IN_MILLIS, ReportFields.STOP_IN_MILLIS, startTime, stopTime);
            ReportFormatter.writeTime(builder,"data_serialization_took", report.getTotalTime());
            ReportFormatter.writeTime(builder,"waiting_took",waitingTookInMillis);
            builder.endObject();
            ReportFormatter.writeSize(builder,"length", report.getSizeInBytes());
            builder.field("number_of_nodes", getNumNodes());
            builder.startObject("throughput");
            builder.field("total", getTotalThroughput());
            builder.field("data_serialization", report.describe());
            builder.field("network", getNetworkThroughput());
            builder.endObject();
            builder.endObject();

            return builder;
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            // Must stay in step with the StreamInput constructor: start, stop, waiting, report,
            // nodes, thread id.
            out.writeLong(startTime);
            out.writeLong(stopTime);
            out.writeLong(waitingTookInMillis);
            report.writeTo(out);
            out.writeInt(numNodes);
            out.writeLong(threadId);
        }

    }
}
