package io.siren.federate.core.data.transfer;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.io.vector.SplitTransferable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * This class is a grouping of {@link DataPacket} with the same key.
 * <ul>
 *   <li>It is possible to flat the group using {@link #packets()}</li>
 *   <li>Single packets (grouped by 1 element) are created using the {@link #BucketedDataPacket(BufferManager, StreamInput)}
 *   constructor</li>
 * </ul>
 *
 * This class also exploit the {@link io.siren.federate.core.io.vector.SplitTransferable} contract
 * by providing an implementation of {@link #sliceTransfer(BufferAllocator)} that borrows all child packages buffers
 * to a new allocator.
 */
public class BucketedDataPacket implements Releasable, SplitTransferable<BucketedDataPacket>, Writeable {

    /**
     * Data packets grouped by their key.
     */
    private final Collection<List<DataPacket>> buckets;

    /**
     * True when each bucket holds exactly one packet read from a stream with a raw buffer. False
     * when packets wrap local OutputBatch objects that are merged on write.
     */
    private final boolean bucketsSerialized;

    private BucketedDataPacket(Collection<List<DataPacket>> buckets, boolean bucketsSerialized) {
        this.buckets = buckets;
        this.bucketsSerialized = bucketsSerialized;
    }

    /**
     * Construct a grouped set of data packet from a list of outputs.
     * <p>
     * This type of packets are not serialized (i.e. will be transferred over the local memory)
     */
    public BucketedDataPacket(List<? extends OutputBatch> dataOutputs) {
        // Outputs with equal keys (List.equals) share a bucket. For example, keys [a], [b], [a]
        // give two buckets of sizes 2 and 1. An empty input gives no buckets.
        Map<List<String>, List<DataPacket>> map = new HashMap<>();
        for (OutputBatch output : dataOutputs) {
            List<DataPacket> bucket = map.computeIfAbsent(output.getPath(), k -> new ArrayList<>());
            bucket.add(new DataPacket(output));
        }
        // values() is a view over the HashMap, so bucket order follows hash order, not input
        // order.
        this.buckets = map.values();
        this.bucketsSerialized = false;
    }

    /**
     * Create a packet from a {@link StreamInput} that is buckets are already serialized,
     * i.e. each bucket has just one element.
     */
    public BucketedDataPacket(BufferManager bufferManager, StreamInput in) throws IOException {
        // The bucket count written first by writeTo. Each following record becomes its own
        // single-element bucket.
        int nBuckets = in.readVInt();
        this.buckets = new ArrayList<>(nBuckets);
        for (int i = 0; i < nBuckets; i++) {
            try {
                DataPacket packet = new DataPacket(bufferManager.getAllocator(), in);
                buckets.add(Collections.singletonList(packet));
            } catch (Throwable t) {
                // Frees the packets read so far before rethrowing, so a partial read does not leak
                // buffers.
                release();
                throw t;
            }
        }
        this.bucketsSerialized = true;
    }

    public boolean isBucketsSerialized() {
        return bucketsSerialized;
    }

    @Override
    public BucketedDataPacket sliceTransfer(BufferAllocator allocator) {
        // Builds a new packet whose buffers are owned by the given allocator. The bucket structure
        // and the serialized flag are kept.
        List<List<DataPacket>> borrowedBuckets = new ArrayList<>(this.buckets.size());
        for (List<DataPacket> bucket : this.buckets) {
            List<DataPacket> borrowedBucket = new ArrayList<>(bucket.size());
            try {
                for (DataPacket packet : bucket) {
                    borrowedBucket.add(packet.sliceTransfer(allocator));
                }
                borrowedBuckets.add(borrowedBucket);
            } catch (Throwable t) {
                // On failure, the transfers of the current bucket and all earlier buckets are
                // released. Release errors are attached to the original as suppressed.
                for (DataPacket packet : borrowedBucket) {
                    try {
                        packet.release();
                    } catch (Throwable t1) {
                        t.addSuppressed(t1);
                    }
                }
                for (List<DataPacket> previousBucket : borrowedBuckets) {
                    for (DataPacket packet : previousBucket) {
                        try {
                            packet.release();
                        } catch (Throwable t1) {
                            t.addSuppressed(t1);
                        }
                    }
                }
                throw t;
            }
        }
        return new BucketedDataPacket(borrowedBuckets, this.bucketsSerialized);
    }

    @Override
    public String toString() {
        return String.format("BucketedDataPacket[size=%s]", buckets.size());
    }

    /**
     * Flattens buckets lazily. Each iterator() call streams the buckets again.
     */
    public Iterable<DataPacket> packets() {
        return () -> buckets.stream()
            .flatMap(Collection::stream).iterator();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Both formats write one record per bucket, so the reading constructor always sees
        // single-element buckets.
        out.writeVInt(buckets.size());
        if (bucketsSerialized) {
            for (List<DataPacket> bucket : buckets) {
                PacketSerializer.writeSingle(bucket, out);
            }
        } else {
            for (List<DataPacket> bucket : buckets) {
                PacketSerializer.writeMerged(bucket, out);
            }
        }
    }

    /**
     * Release all the memory associated to this resource.
     */
    @Override
    public void release() {
        // Every packet is released even if an earlier one fails. The first failure is thrown with
        // later ones suppressed.
        Throwable throwable = null;
        for (List<DataPacket> bucket : buckets) {
            for (DataPacket packet : bucket) {
                try {
                    packet.release();
                } catch (Throwable e) {
                    if (throwable == null) {
                        throwable = e;
                    } else {
                        throwable.addSuppressed(e);
                    }
                }
            }
        }
        // Emptying the collection makes a second release() a no-op.
        buckets.clear();
        if (throwable != null) {
            // Checked throwables are wrapped in RuntimeException. Unchecked ones are rethrown as
            // they are.
            throw Throwables.propagate(throwable);
        }
    }
}
