/*
 * Groups column buffers into buckets for transfer between nodes and owns them until close. When
 * built from BufferDescriptor outputs on the sender, it holds one VectorDataBucket per distinct
 * field-name list plus a TransferStats report; writeTo streams these buckets directly, or
 * materialize first turns each one into bytes. When built from a StreamInput, it holds one
 * single-packet BytesBucket per bucket read and has no report, which is how isWithoutReport tells
 * the two kinds apart.
 */
package io.siren.federate.core.action.packet;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.spi.BufferDescriptor;
import io.siren.federate.core.io.vector.VectorWritable;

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

public class BucketedDataPacket implements Releasable2, VectorWritable<BucketedDataPacket>, Writeable {
    private final Collection<DataPacketBucket> buckets;
    /**
     * Null exactly when the packet was read from a stream or produced by materialize; borrow
     * shares the same object instead of copying it.
     */
    private final TransferStats report;

    public BucketedDataPacket(final List<? extends BufferDescriptor> dataOutputs) {
        // Grouping uses the contents of each field-name list. For example, names [a,b], [c], [a,b]
        // give two buckets, the first holding two packets. Bucket order follows HashMap iteration,
        // not input order.
        final Map<List<String>, List<DataPacket>> map = new HashMap<>();
        for (final BufferDescriptor output : dataOutputs) {
            final List<DataPacket> bucket = map.computeIfAbsent(output.getFieldNames(), key -> new ArrayList<>());
            bucket.add(new OutputDataPacket(output));
        }
        buckets = map.values().stream().map(VectorDataBucket::new).collect(Collectors.toList());
        report = new TransferStats();
        // An estimate taken from buffer capacities rather than serialized bytes; for example,
        // capacities 100, 200 and 300 give 600.
        final long estimatedSizeInBytes = dataOutputs.stream().mapToLong(BufferDescriptor::getCapacity).sum();
        report.setSizeInBytes(estimatedSizeInBytes);
    }

    private BucketedDataPacket(final Collection<DataPacketBucket> buckets, final TransferStats report) {
        this.buckets = buckets;
        this.report = report;
    }

    public BucketedDataPacket(final BufferManager bufferManager, final StreamInput in) throws IOException {
        final int nBuckets = in.readVInt();
        buckets = new ArrayList<>(nBuckets);
        for (int i = 0; i < nBuckets; i++) {
            try {
                // Each bucket read from the wire holds exactly one packet, which keeps the
                // single-packet assertion in BytesBucket.writeTo true if this packet is sent on
                // again.
                buckets.add(new BytesBucket(new BytesDataPacket(bufferManager.getAllocator(), in)));
            } catch (final Throwable t) {
                // Buckets already read are closed so their buffers are not left allocated, and
                // close failures are attached as suppressed exceptions.
                final Throwable throwable = closeAll(buckets);
                if (throwable != null) {
                    t.addSuppressed(throwable);
                }
                throw new ElasticsearchException("Failed to deserialize data packet", t);
            }
        }
        report = null;
    }

    public TransferStats getReport() {
        return report;
    }

    public boolean isWithoutReport() {
        return report == null;
    }

    @Override
    public BucketedDataPacket borrow(final BufferAllocator allocator) {
        final List<List<DataPacket>> borrowedBuckets = new ArrayList<>(buckets.size());
        for (final DataPacketBucket bucket : buckets) {
            final List<DataPacket> borrowedBucket = new ArrayList<>(bucket.getPacketCount());
            try {
                for (final DataPacket packet : bucket.getPackets()) {
                    borrowedBucket.add(packet.borrow(allocator));
                }
                borrowedBuckets.add(borrowedBucket);
            } catch (final Throwable t) {
                final Throwable bucketFailure = closeAll(borrowedBucket);
                if (bucketFailure != null) {
                    t.addSuppressed(bucketFailure);
                }
                for (final List<DataPacket> borrowed : borrowedBuckets) {
                    final Throwable listFailure = closeAll(borrowed);
                    if (listFailure != null) {
                        t.addSuppressed(listFailure);
                    }
                }
                throw new ElasticsearchException("Failed to borrow from data packet", t);
            }
        }

        if (isWithoutReport()) {
            // Packets read from a stream stay byte buckets. Packets with a report are rebuilt as
            // vector buckets sharing the same TransferStats, so time recorded on the copy adds to
            // the original's stats.
            return new BucketedDataPacket(borrowedBuckets.stream().map(BytesBucket::new).collect(Collectors.toList()), null);
        } else {
            return new BucketedDataPacket(borrowedBuckets.stream().map(VectorDataBucket::new).collect(Collectors.toList()), report);
        }
    }

    @Override
    public String toString() {
        return String.format("BucketedDataPacket[size=%s]", buckets.size());
    }

    /**
     * Lazy view: each iteration walks the buckets as they are at that moment and flattens their
     * packets in bucket order.
     */
    public Iterable<DataPacket> packets() {
        return () -> buckets.stream()
                .map(DataPacketBucket::getPackets)
                .flatMap(Collection::stream)
                .iterator();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        final long start = System.currentTimeMillis();
        out.writeVInt(buckets.size());
        for (final DataPacketBucket bucket : buckets) {
            bucket.writeTo(out);
        }
        if (report != null) {
            report.addElapsedTime(System.currentTimeMillis() - start);
        }
    }

    public BucketedDataPacket materialize(final BufferManager bufferManager) throws IOException {
        // Only sender-side packets may be materialized. The result has no report, so it cannot be
        // materialized again, and the source buckets are left open and still owned here.
        assert report != null;
        final Collection<DataPacketBucket> materialized = new ArrayList<>(buckets.size());
        final BufferAllocator bufferAllocator = bufferManager.getAllocator();
        final long start = System.currentTimeMillis();
        try {
            for (final DataPacketBucket bucket : buckets) {
                materialized.add(bucket.materialize(bufferAllocator));
            }
        } catch (final Throwable t) {
            final Throwable throwable = closeAll(materialized);
            if (throwable != null) {
                t.addSuppressed(throwable);
            }
            throw new ElasticsearchException("Failed to serialize data packet", t);
        }
        report.addElapsedTime(System.currentTimeMillis() - start);
        return new BucketedDataPacket(materialized, null);
    }

    @Override
    public void close() {
        final Throwable throwable = closeAll(buckets);
        buckets.clear();
        if (throwable != null) {
            // The first close failure is rethrown, wrapped if it is checked, with later failures
            // suppressed; the cleared collection makes a second close a no-op.
            throw Throwables.propagate(throwable);
        }
    }

    /**
     * Keeps closing after a failure so every element releases its memory, and returns null when
     * all of them closed without error.
     */
    private Throwable closeAll(Collection<? extends Releasable2> buckets) {
        Throwable throwable = null;
        for (final Releasable2 bucket : buckets) {
            try {
                bucket.close();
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
