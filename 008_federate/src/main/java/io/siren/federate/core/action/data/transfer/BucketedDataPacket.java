/*
 * Groups the outputs of one transfer into buckets, one per path, and moves them between two forms.
 * In column form, built from ExecutionOutput values, each bucket is a ColumnBucket that streams
 * the outputs' vectors, and a TransferReport records the estimated bytes and the time spent.
 * serialize copies every bucket into an Arrow buffer, and the stream constructor rebuilds that
 * same serialized form on the receiving side; neither keeps a report. splitNew borrows every
 * packet into a new allocator and keeps the form of this instance. release2 frees all buckets and
 * collects the failures, so one bad release does not stop the rest.
 */
package io.siren.federate.core.action.data.transfer;

import com.google.common.base.Throwables;
import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.vector.SplitCapable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class BucketedDataPacket implements Releasable2, SplitCapable<BucketedDataPacket>, Writeable {

    /**
     * Each bucket holds either OutputDataPackets (column form) or exactly one ArrowDataPacket
     * (serialized form); a null report marks the second form.
     */
    private final Collection<DataBucket> buckets;
    private final TransferReport report;

    public BucketedDataPacket(List<? extends ExecutionOutput> dataOutputs) {
        // Outputs that share a path land in one list in input order; HashMap gives no order
        // between buckets. Example: outputs with paths [a], [b], [a] give two buckets, and [a]
        // holds two packets.
        Map<List<String>, List<DataPacket>> map = new HashMap<>();
        for (ExecutionOutput output : dataOutputs) {
            List<DataPacket> bucket = map.computeIfAbsent(output.getPath(), k -> new ArrayList<>());
            bucket.add(new OutputDataPacket(output));
        }
        // ColumnBucket reads the first packet of its list, and grouping never makes an empty list;
        // an empty dataOutputs gives zero buckets.
        buckets = map.values().stream().map(ColumnBucket::new).collect(Collectors.toList());
        report = new TransferReport();
        // Only an estimate: the sum of getByteSize over all outputs, kept for the throughput
        // report.
        long estimatedSizeInBytes = dataOutputs.stream().mapToLong(ExecutionOutput::getByteSize).sum();
        report.setSizeInBytes(estimatedSizeInBytes);
    }

    private BucketedDataPacket(Collection<DataBucket> buckets, TransferReport report) {
        this.buckets = buckets;
        this.report = report;
    }

    public BucketedDataPacket(BufferManager bufferManager, StreamInput in) throws IOException {
        int nBuckets = in.readVInt();
        buckets = new ArrayList<>(nBuckets);
        for (int i = 0; i < nBuckets; i++) {
            try {
                // Each bucket read from the wire is one ArrowDataPacket whose buffer comes from
                // the job's allocator.
                buckets.add(new SerializedBucket(new ArrowDataPacket(bufferManager.getAllocator(), in)));
            } catch (Throwable t) {
                // Buckets read so far own buffers, so they are released before the failure is
                // wrapped; release failures are attached as suppressed.
                Throwable throwable = releaseAll(buckets);
                if (throwable != null){
                    t.addSuppressed(throwable);
                }
                throw new ElasticsearchException("Failed to deserialize data packet", t);
            }
        }
        // No report here, which makes splitNew and isReportMissing treat this instance as
        // serialized.
        report = null;
    }

    public TransferReport getReport() {
        return report;
    }

    public boolean isReportMissing() {
        return report == null;
    }

    @Override
    public BucketedDataPacket splitNew(BufferAllocator allocator) {
        // Each packet is split into the given allocator, and the splits are collected per bucket
        // so that a failure can release exactly what has been borrowed so far.
        List<List<DataPacket>> borrowedBuckets = new ArrayList<>(buckets.size());
        for (DataBucket bucket : buckets) {
            List<DataPacket> borrowedBucket = new ArrayList<>(bucket.size());
            try {
                for (DataPacket packet : bucket.getPackets()) {
                    borrowedBucket.add(packet.splitNew(allocator));
                }
                borrowedBuckets.add(borrowedBucket);
            } catch (Throwable t) {
                // The partly filled list for the failing bucket is released first, then every
                // bucket list completed before it.
                Throwable throwable1 = releaseAll(borrowedBucket);
                if (throwable1 != null) {
                    t.addSuppressed(throwable1);
                }
                for (List<DataPacket> borrowed: borrowedBuckets) {
                    Throwable throwable2 = releaseAll(borrowed);
                    if (throwable2 != null) {
                        t.addSuppressed(throwable2);
                    }
                }
                throw new ElasticsearchException("Failed to borrow from data packet", t);
            }
        }
        // The copy keeps the form of this instance: serialized buckets stay serialized with no
        // report, and column buckets share this report, so time spent writing the copy adds to the
        // same total.
        if (isReportMissing()) {
            return new BucketedDataPacket(borrowedBuckets.stream().map(SerializedBucket::new).collect(Collectors.toList()), null);
        } else {
            return new BucketedDataPacket(borrowedBuckets.stream().map(ColumnBucket::new).collect(Collectors.toList()), report);
        }
    }

    @Override
    public String toString() {
        return String.format("BucketedDataPacket[size=%s]", buckets.size());
    }

    /**
     * Flattens the buckets into their packets lazily; each call to iterator walks the buckets as
     * they are at that moment.
     */
    public Iterable<DataPacket> packets() {
        return () -> buckets.stream().map(DataBucket::getPackets).flatMap(Collection::stream).iterator();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Writing time counts toward the report only in column form; serialized packets carry no
        // report.
        long start = System.currentTimeMillis();
        out.writeVInt(buckets.size());
        for (DataBucket bucket: buckets) {
            bucket.writeTo(out);
        }
        if (report != null) {
            report.addTime(System.currentTimeMillis() - start);
        }
    }

    public BucketedDataPacket serialize(BufferManager bufferManager) throws IOException {
        // Valid only in column form. Each ColumnBucket becomes a SerializedBucket over a new Arrow
        // buffer; the source buckets stay as they are and still need their own release2.
        assert report != null;
        Collection<DataBucket> buckets = new ArrayList<>(this.buckets.size());
        BufferAllocator bufferAllocator = bufferManager.getAllocator();
        long start = System.currentTimeMillis();
        try {
            for (DataBucket bucket : this.buckets) {
                buckets.add(bucket.serialize(bufferAllocator));
            }
        } catch (Throwable t) {
            // Buffers already filled are released before rethrowing, so a failed serialize frees
            // what it allocated.
            Throwable throwable = releaseAll(buckets);
            if (throwable != null) {
                t.addSuppressed(throwable);
            }
            throw new ElasticsearchException("Failed to serialize data packet", t);
        }
        report.addTime(System.currentTimeMillis() - start);
        // The result has no report, so from here on it is treated as serialized.
        return new BucketedDataPacket(buckets, null);
    }

    @Override
    public void release2() {
        // releaseAll catches every failure, so the buckets are cleared even when a release fails,
        // and a second call finds nothing to release.
        Throwable throwable = releaseAll(buckets);
        buckets.clear();
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }

    /**
     * Calls release2 on every item even if earlier ones throw; returns the first failure with
     * later ones suppressed, or null when all succeed.
     */
    private Throwable releaseAll(Collection<? extends Releasable2> buckets) {
        Throwable throwable = null;
        for (Releasable2 bucket: buckets) {
            try {
                bucket.release2();
            } catch (Throwable e) {
                if (throwable == null) {
                    throwable = e;
                } else {
                    throwable.addSuppressed(e);
                }
            }
        }
        return throwable;
    }
}
