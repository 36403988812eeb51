/*
 * Holds the part shared by every task report: wall-clock start and stop marks, a list of upload
 * metrics, and abstract figures each report type supplies. Subclasses add their own fields after
 * the base ones in the StreamInput constructor and in writeTo, and add their own sections after
 * the timestamp and uploads sections in toXContent. readReport recreates the right subclass by
 * reflection from the class name that writeReport writes first, so each concrete report needs a
 * public constructor taking a StreamInput.
 */
package io.siren.federate.core.task2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 *
 * Report of a task: its start and stop timestamps and the metrics of its uploads.
 *
 * A report is serialised together with its class name, see
 * {@link #writeReport(TaskReport, StreamOutput)} and {@link #readReport(StreamInput)}.
 *
 */
public abstract class TaskReport implements Writeable {

    private long startInMillis;
    private long stopInMillis;
    /**
     * Created empty by both constructors and never replaced; getUploads returns this same list, so
     * changes made through it show up in later serialisation.
     */
    private final List<UploadMetric> uploads;

    public TaskReport() {
        uploads = new ArrayList<>();
    }

    /**
     * Reads the layout writeTo produces: two longs, an int count, then for each upload start,
     * stop, length, node count and thread id.
     */
    public TaskReport(StreamInput in) throws IOException {
        startInMillis = in.readLong();
        stopInMillis = in.readLong();
        uploads = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the reads consume the stream in
            // constructor parameter order, which matches writeTo.
            uploads.add(new UploadMetric(in.readLong(), in.readLong(), in.readLong(), in.readInt(), in.readLong()));
        }
    }

    void markStart() {
        startInMillis = System.currentTimeMillis();
    }

    void markStop() {
        stopInMillis = System.currentTimeMillis();
    }


    void addUpload(long start, long end, long length, int numNodes, long threadId) {
        uploads.add(new UploadMetric(start, end, length, numNodes, threadId));
    }

    /**
     * Plain difference of the two marks: start 1,000 and stop 1,250 give 250; unmarked reports
     * give 0, and a report with only the start marked gives a negative value.
     */
    public long getTookInMillis() {
        return stopInMillis - startInMillis;
    }

    public List<UploadMetric> getUploads() {
        return uploads;
    }

    public abstract int getNodeCount();

    public abstract long getDataSize();

    public abstract int getTupleCount();

    public abstract long getDuration();

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(startInMillis);
        out.writeLong(stopInMillis);
        out.writeInt(uploads.size());
        for (UploadMetric uploadMetric : uploads) {
            out.writeLong(uploadMetric.startInMillis);
            out.writeLong(uploadMetric.stopInMillis);
            out.writeLong(uploadMetric.length);
            out.writeInt(uploadMetric.numNodes);
            out.writeLong(uploadMetric.threadId);
        }
    }

    /**
     * The class name goes first so readReport can choose the subclass before any field is read.
     */
    public static void writeReport(TaskReport report, StreamOutput out) throws IOException {
        out.writeString(report.getClass().getName());
        report.writeTo(out);
    }

    public static TaskReport readReport(StreamInput in) throws IOException {
        String className = in.readString();
        try {
            final Class<? extends TaskReport> reportClass =
                    Class.forName(className, false, TaskReport.class.getClassLoader()).asSubclass(TaskReport.class);
            final TaskReport context = reportClass.getConstructor(StreamInput.class).newInstance(in);
            return context;
        }
        catch (Exception e) {
            throw new IOException("Cannot deserialise the task report object", e);
        }

    }

    /**
     * Writes fields into an object the caller has already opened; humanReadableField always writes
     * the millisecond value and adds the readable form only when the builder is in human mode.
     */
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {

        builder.startObject(Fields.TIMESTAMP);
        builder.humanReadableField("took_in_millis", Fields.TOOK, new TimeValue(getTookInMillis()));
        builder.field(Fields.START_IN_MILLIS, startInMillis);
        builder.field(Fields.STOP_IN_MILLIS, stopInMillis);
        builder.endObject();

        builder.startArray("uploads");
        for (UploadMetric uploadMetric : uploads) {
            builder.startObject();
            builder.field("thread_id", uploadMetric.getThreadId());
            builder.startObject(Fields.TIMESTAMP);
            builder.humanReadableField("took_in_millis", Fields.TOOK,
                    new TimeValue(uploadMetric.getTookInMillis()));
            builder.field(Fields.START_IN_MILLIS, uploadMetric.getStartInMillis());
            builder.field(Fields.STOP_IN_MILLIS, uploadMetric.getStopInMillis());
            builder.endObject();
            builder.humanReadableField("length_in_bytes", "length", new ByteSizeValue(uploadMetric.getLength()));
            builder.field("number_of_nodes", uploadMetric.getNodeCount());
            builder.field("throughput", uploadMetric.getThroughput());
            builder.endObject();
        }
        builder.endArray();

        return builder;
    }

    /**
     * Encapsulate the metrics of an upload operation.
     *
     */
    public static final class UploadMetric {

        private final long startInMillis;
        private final long stopInMillis;
        private final long length;
        private final int numNodes;
        private final long threadId;

        UploadMetric(long startTimestamp, long stopTimestamp, long length, int numNodes, long threadId) {
            this.startInMillis = startTimestamp;
            this.stopInMillis = stopTimestamp;
            this.length = length;
            this.numNodes = numNodes;
            this.threadId = threadId;
        }

        public long getTookInMillis() {
            return stopInMillis - startInMillis;
        }

        public long getStartInMillis() {
            return startInMillis;
        }

        public long getStopInMillis() {
            return stopInMillis;
        }

        public long getLength() {
            return length;
        }

        public int getNodeCount() {
            return numNodes;
        }

        public long getThreadId() {
            return threadId;
        }

        /**
         * Bytes from all nodes over the elapsed time: 10,485,760 bytes on 2 nodes in 1,000 ms give
         * 20,971,520 bytes per second, shown as 20.00 MB/s. A duration of zero is treated as 1 ms
         * so there is no division by zero, and Locale.US keeps the decimal separator a dot.
         */
        public String getThroughput() {
            // speed in MB/s
            double tuplesOutInBytesPerMillis = (double) (length * numNodes) / (double) Math.max(1L, getTookInMillis());
            double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000.0;
            return String.format(Locale.US, "%.2f MB/s", (tuplesOutInBytesPerSecond /1048576.0d));
        }
    }

    public static final class Fields {

        public static final String TIMESTAMP = "timestamp";
        public static final String TOOK = "took";
        public static final String START_IN_MILLIS = "start_in_millis";
        public static final String STOP_IN_MILLIS = "stop_in_millis";

    }
}
