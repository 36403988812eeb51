package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Base class for all metrics components
 *
 */
public abstract class TaskMetrics implements Writeable {
    /**
     * The duration of waiting for available threads, in milliseconds
     */
    protected long waitingTookInMillis;
    /**
     * The timestamp marking the start of the execution
     */
    protected long startTime;
    /**
     * The timestamp marking the end of the execution
     */
    protected long stopTime;

    /**
     * The count of the input data object sets processed
     */
    protected int dataInCount = 0;

    /**
     * The size of the input data object sets processed
     */
    protected long dataInSize = 0;

    /**
     * The count of the output data object sets produced
     */
    protected int dataOutCount = 0;

    /**
     * The size of the output data object sets produced
     */
    protected long dataOutSize = 0;


    /**
     * The thread id that was used for execution
     */
    protected long threadId;

    public TaskMetrics() {
    }

    /**
     * Reads the waiting time, start, stop, in count, in size, out count, out size and thread id,
     * which must stay in the same order as writeTo.
     */
    public TaskMetrics(StreamInput in) throws IOException {
        this.waitingTookInMillis = in.readLong();
        this.startTime = in.readLong();
        this.stopTime = in.readLong();
        this.dataInCount = in.readInt();
        this.dataInSize = in.readLong();
        this.dataOutCount = in.readInt();
        this.dataOutSize = in.readLong();
        this.threadId = in.readLong();
    }


    public void setWaitingTookInMillis(long waitingTookInMillis) {
        this.waitingTookInMillis = waitingTookInMillis;
    }

    public long getWaitingTookInMillis() {
        return waitingTookInMillis;
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public void markStop() {
        this.stopTime = System.currentTimeMillis();
    }

    public long getStopTime() {
        return stopTime;
    }

    /**
     * The add methods accumulate rather than replace. Counts are int and sizes are long, and
     * nothing guards against overflow.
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
     * Returns zero when neither marker was set and a negative value if only markStart ran. For
     * example, a start of 5000 and a stop of 5300 give 300.
     */
    public long getDurationInMillis() {
        return stopTime - startTime;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getDataInThroughput(){
        // Input size over the measured duration.
        return ReportFormatter.formatThroughput(dataInSize, getDurationInMillis());
    }

    public String getOverallThroughput(){
        // A ratio of output size to input size, not a rate over time.
        return ReportFormatter.formatPercent(dataInSize, dataOutSize);
    }



    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(waitingTookInMillis);
        out.writeLong(startTime);
        out.writeLong(stopTime);
        out.writeInt(dataInCount);
        out.writeLong(dataInSize);
        out.writeInt(dataOutCount);
        out.writeLong(dataOutSize);
        out.writeLong(threadId);
    }





}
