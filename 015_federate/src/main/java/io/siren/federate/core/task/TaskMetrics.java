/*
 * Base for per-task counters: timestamps, waiting time, thread id, and the count and byte size of
 * data in and out. Callers bracket the work with markStart and markStop and add to the counters as
 * data flows; the took time, throughput and percentage are derived from these fields. Instances
 * travel between nodes through writeTo and the StreamInput constructor, which must keep the same
 * field order.
 */
package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public abstract class TaskMetrics implements Writeable {
    protected long startTimestamp;
    protected long stopTimestamp;
    protected long waitingTookInMillis;
    protected int dataInCount;
    protected long dataInSize;
    protected int dataOutCount;
    protected long dataOutSize;
    protected long threadId;

    public TaskMetrics() {
        dataInCount=0;
        dataInSize=0;
        dataOutCount=0;
        dataOutSize=0;
    }

    /**
     * Reads fields in exactly the order writeTo writes them, starting with waitingTookInMillis
     * rather than in declaration order; adding a field means changing both.
     */
    public TaskMetrics(StreamInput in) throws IOException {
        waitingTookInMillis = in.readLong();
        startTimestamp = in.readLong();
        stopTimestamp = in.readLong();
        dataInCount = in.readInt();
        dataInSize = in.readLong();
        dataOutCount = in.readInt();
        dataOutSize = in.readLong();
        threadId = in.readLong();
    }

    public void setWaitingTookInMillis(long waitingTookInMillis) {
        this.waitingTookInMillis = waitingTookInMillis;
    }

    public long getWaitingTookInMillis() {
        return waitingTookInMillis;
    }

    public void markStart() {
        startTimestamp=System.currentTimeMillis();
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void markStop() {
        stopTimestamp=System.currentTimeMillis();
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    /**
     * Counters accumulate across calls rather than being replaced; the int counts wrap silently on
     * overflow, as Java int addition does.
     */
    public void addDataInCount(int dataInCount) {
        this.dataInCount += dataInCount;
    }

    public int getDataInCount() {
        return dataInCount;
    }

    public void addDataInSize(long dataInSize) {
        this.dataInSize += dataInSize;
    }

    public long getDataInSize() {
        return dataInSize;
    }

    public void addDataOutCount(int dataOutCount) {
        this.dataOutCount += dataOutCount;
    }

    public int getDataOutCount() {
        return dataOutCount;
    }

    public void addDataOutSize(long dataOutSize) {
        this.dataOutSize += dataOutSize;
    }

    public long getDataOutSize() {
        return dataOutSize;
    }

    /**
     * Meaningful only once markStart and then markStop have run; both stamps are wall-clock
     * millis, so start 1000 and stop 1250 give 250.
     */
    public long getTookInMillis() {
        return stopTimestamp-startTimestamp;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * Example: 1048576 bytes in over a 500 ms took time gives 2097152 bytes/s, shown as 2.00 MB/s.
     */
    public String getDataInThroughput() {
        return ReportFormatter.formatThroughput(dataInSize, getTookInMillis());
    }

    // Output size as a percentage of input size
    public String getDataOutPercent() {
        return ReportFormatter.formatPercent(dataInSize, dataOutSize);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(waitingTookInMillis);
        out.writeLong(startTimestamp);
        out.writeLong(stopTimestamp);
        out.writeInt(dataInCount);
        out.writeLong(dataInSize);
        out.writeInt(dataOutCount);
        out.writeLong(dataOutSize);
        out.writeLong(threadId);
    }

}
