/*
 * Adds up the time spent writing or serializing packets and carries their estimated size, from
 * which describe reports throughput.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.task.ReportFormatter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class TransferReport implements Writeable {

    /**
     * Times add up across every packet that shares this report, including borrowed copies from
     * splitNew.
     */
    private final AtomicLong totalTime = new AtomicLong();
    private long sizeInBytes;

    public TransferReport() {
    }

    /**
     * Reads the two longs in the order writeTo writes them: total time, then size.
     */
    public TransferReport(StreamInput input) throws IOException {
        totalTime.set(input.readLong());
        sizeInBytes = input.readLong();
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes){
        this.sizeInBytes = sizeInBytes;
    }


    public long getTotalTime() {
        return totalTime.get();
    }

    public void addTime(long time) {
        totalTime.addAndGet(time);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(getTotalTime());
        out.writeLong(sizeInBytes);
    }

    public String describe() {
        // Throughput is formatted from the estimated size and the total time gathered so far.
        return ReportFormatter.formatThroughput(sizeInBytes, getTotalTime());
    }
}
