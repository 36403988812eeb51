/*
 * Records how many bytes a transfer moved and how long it took in total, serializes both values as
 * two longs, and formats them as a throughput string.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.task.ReportFormatter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class TransferStats implements Writeable {

    /**
     * Elapsed time is atomic so that concurrent addElapsedTime calls accumulate safely;
     * sizeInBytes is a plain field that is only ever replaced.
     */
    private final AtomicLong elapsedTime = new AtomicLong();
    private long sizeInBytes;

    public TransferStats() {

    }

    /**
     * This reads elapsed time first and size second, in the same order writeTo writes them.
     */
    public TransferStats(StreamInput in) throws IOException {
        elapsedTime.set(in.readLong());
        sizeInBytes = in.readLong();
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public long getElapsedTime() {
        return elapsedTime.get();
    }


    public void addElapsedTime(long time) {
        elapsedTime.addAndGet(time);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(getElapsedTime());
        out.writeLong(sizeInBytes);
    }

    /**
     * The rate is derived from the stored byte count and the summed elapsed time through
     * ReportFormatter.
     */
    public String describeRate() {
        return ReportFormatter.formatThroughput(sizeInBytes, getElapsedTime());
    }
}
