/*
 * Records a task's start and stop times and a list of per-upload metrics, serialises them for
 * transport, and renders them as XContent. Subclasses add their own fields and must extend writeTo
 * and the StreamInput constructor in the same order. This matters because read rebuilds a report
 * from the class name written by write, then calls that class's StreamInput constructor by
 * reflection. markStart, markStop and addUploadMetric are package-private, so only code in this
 * package fills in a report.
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

public abstract class TaskReport implements Writeable {
    
    /**
     * Wall-clock milliseconds from System.currentTimeMillis. Both this and the stop time are 0
     * until markStart and markStop run.
     */
    private long startTimeMillis; 
    private long stopTimeMillis;

    private final List<UploadMetric> uploadMetrics = new ArrayList<>();
    
    
    public TaskReport() { 
    }
    
    public TaskReport(StreamInput in) throws IOException {
        startTimeMillis = in.readLong();
        stopTimeMillis = in.readLong();
        
        uploadMetrics.clear();
        // Reads the count that writeTo wrote as an int, then each metric as long, long, long, int,
        // long, which is the same order writeTo uses.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            uploadMetrics.add(new UploadMetric(in.readLong(), in.readLong(), in.readLong(), in.readInt(), in.readLong()));
        }
    }

    
    void markStart() { 
        this.startTimeMillis = System.currentTimeMillis();
    }
    
    void markStop() { 
        this.stopTimeMillis = System.currentTimeMillis();
    }
    
    void addUploadMetric(long startTimestamp, long stopTimestamp, long length, int numNodes, long threadId) {
        uploadMetrics.add(new UploadMetric(startTimestamp, stopTimestamp, length, numNodes, threadId));
    }
    
    /**
     * Example: a start of 1000 and a stop of 1250 gives 250. If markStop has not run, the stop
     * time is 0 and the result is the negated start time.
     */
    public long getDurationMillis() { 
        return stopTimeMillis - startTimeMillis;
    }
    
    public abstract int getTuplesInCount();
    
    public abstract long getDataSize();
    
    public abstract int getTuplesOutCount();
    
    public abstract long getTuplesOutSize();
    
    /**
     * Returns the live list with no copy, so changes made by callers show up in toXContent and in
     * a later writeTo.
     */
    public List<UploadMetric> getUploadMetrics() {
        return uploadMetrics;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {        
        out.writeLong(startTimeMillis);
        out.writeLong(stopTimeMillis);
        
        // The count is written as a fixed-size int so that readInt in the StreamInput constructor
        // can read it back. The fields follow it in declaration order.
        out.writeInt(uploadMetrics.size());
        for (UploadMetric uploadMetric : uploadMetrics) {
            out.writeLong(uploadMetric.startTimestamp);            
            out.writeLong(uploadMetric.stopTimestamp);            
            out.writeLong(uploadMetric.length);            
            out.writeInt(uploadMetric.numNodes);            
            out.writeLong(uploadMetric.threadId);
        }
    }
    
    /**
     * The class name goes first so that read can choose the subclass. write and read only work as
     * a pair.
     */
    public static void write(TaskReport report, StreamOutput out) throws IOException {
        out.writeString(report.getClass().getName());
        
        report.writeTo(out);
    }
    
    public static TaskReport read(StreamInput in) throws IOException {
        String className = in.readString();
        
        try {
            // Loads the class without running its static initialisers. asSubclass rejects a class
            // that is not a TaskReport with a ClassCastException, which the catch below turns into
            // an IOException.
            Class<? extends TaskReport> clazz = Class.forName(className, false, TaskReport.class.getClassLoader())
                    .asSubclass(TaskReport.class);
            // Each concrete subclass needs a public constructor taking StreamInput. Without one,
            // getConstructor throws NoSuchMethodException, which also ends up as an IOException.
            TaskReport context = clazz.getConstructor(StreamInput.class).newInstance(in);
            
            return context;
            
        }  catch (Exception e) {
            throw new IOException("Cannot deserialise the task report object", e);
        }
    }
    
    /**
     * Writes fields into an object the caller has already opened: a timestamp block, then an
     * uploads array. It opens no enclosing object for the report itself.
     */
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(ReportFields.TIMESTAMP);
        // humanReadableField always writes the raw took_in_millis and adds the readable "took"
        // form only when the builder has human-readable output enabled.
        builder.humanReadableField("took_in_millis", ReportFields.TOOK, new TimeValue(getDurationMillis()));
        builder.field(ReportFields.START_IN_MILLIS, startTimeMillis);
        builder.field(ReportFields.STOP_IN_MILLIS, stopTimeMillis);
        builder.endObject();
        
        builder.startArray("uploads");
        for (UploadMetric uploadMetric : uploadMetrics) {
            builder.startObject();
            
            builder.field("thread_id", uploadMetric.getThreadId());
            
            builder.startObject(ReportFields.TIMESTAMP);
            builder.humanReadableField("took_in_millis", ReportFields.TOOK, new TimeValue(uploadMetric.getDurationMillis()));
            builder.field(ReportFields.START_IN_MILLIS, uploadMetric.getStartTimestamp());
            builder.field(ReportFields.STOP_IN_MILLIS, uploadMetric.getStopTimestamp());
            builder.endObject();
            
            builder.humanReadableField("length_in_bytes", "length", ByteSizeValue.ofBytes(uploadMetric.getLength()));
            builder.field("number_of_nodes", uploadMetric.getNumNodes());
            
            // Throughput is written as a preformatted string such as "20.00 MB/s", not as a
            // number.
            builder.field("throughput", uploadMetric.getThroughput());
            
            builder.endObject();
        }
        builder.endArray();
        
        return builder;
    }
    
    /**
     * Immutable record of one upload. Its constructor is package-private, so metrics are created
     * only by addUploadMetric or by deserialisation.
     */
    public static final class UploadMetric {
        private final long startTimestamp;
        private final long stopTimestamp;
        private final long length;
        private final int numNodes;
        private final long threadId;
        
        UploadMetric(long startTimestamp, long stopTimestamp, long length, int numNodes, long threadId) {
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
            this.length = length;
            this.numNodes = numNodes;
            this.threadId = threadId;
        }
        
        /**
         * Example: a start of 5000 and a stop of 6000 gives 1000. getThroughput raises a zero
         * duration to 1.
         */
        public long getDurationMillis() {
            return stopTimestamp - startTimestamp;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public long getStopTimestamp() {
            return stopTimestamp;
        }

        public long getLength() {
            return length;
        }

        public int getNumNodes() {
            return numNodes;
        }

        public long getThreadId() {
            return threadId;
        }
        
        public String getThroughput() {
            // Length is multiplied by node count. For example, 10485760 bytes × 2 nodes over 1000
            // ms gives 20971.52 bytes/ms, which is "20.00 MB/s". A zero duration counts as 1 ms.
            double tuplesOutInBytesPerMillis = ((double)(length * numNodes)) / ((double)Math.max(1L, getDurationMillis()));
            // Per second
            double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000d;
            return String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / (1024 * 1024));
        }        
    }
    
    /**
     * Key names shared by the report's own timestamp block and the timestamp block inside each
     * upload entry.
     */
    public static final class ReportFields { 
        public static final String TIMESTAMP = "timestamp";
        public static final String TOOK = "took";
        public static final String START_IN_MILLIS = "start_in_millis";
        public static final String STOP_IN_MILLIS = "stop_in_millis";
    }
}
