/*
 * Groups data packets into buckets by path and moves them between buffer managers and over the
 * wire. On the sending side, each DataOutput is wrapped as a VectorDataPacket, and outputs that
 * share a path go into one list in their input order. writeTo merges each list into one serialized
 * packet, so the stream constructor rebuilds each bucket as a one-element list. transferWith and
 * close both walk every packet of every bucket, and every failure path closes the packets it has
 * already created before rethrowing.
 */
package io.siren.federate.core.action.data.transfer;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.data.DataOutput;
import io.siren.federate.core.io.vector.BufferTransferable;

/**
 * Bucket of packets. A second level of partitioning that further splits the DataOutputs into buckets based on path. The order of data is important and is preserved in
 * the packets inside the bucket.
 *
 */
public class BucketedDataPacket implements ReleasablePacket, BufferTransferable<BucketedDataPacket>, Writeable {

  /**
   * Either the values view of the path map or a plain list; close clears it, so a second close
   * finds nothing left to release.
   */
  private final Collection<List<AbstractDataPacket>> buckets;

  private BucketedDataPacket(Collection<List<AbstractDataPacket>> buckets) {
    this.buckets = buckets;
  }

  public BucketedDataPacket(List<? extends DataOutput> dataOutputs) {
    Map<List<String>, List<AbstractDataPacket>> map = new HashMap<>();

    for (DataOutput output : dataOutputs) {
      // Outputs with equal path lists share a bucket: for outputs A[x], B[y], C[x] the buckets are
      // [A, C] and [B].
      List<AbstractDataPacket> bucket = map.computeIfAbsent(output.getPath(), k -> new ArrayList<>());
      bucket.add(new VectorDataPacket(output));
    }
    // Bucket order follows HashMap iteration, not input order; only the order inside a bucket is
    // kept.
    buckets = map.values();
  }

  public BucketedDataPacket(BufferManager bufferManager, StreamInput in) throws IOException {
    // Count written by writeTo; the sender merged each bucket into one packet, so one packet is
    // read per bucket.
    int nBuckets = in.readVInt();
    buckets = new ArrayList<>(nBuckets);

    for (int i = 0; i < nBuckets; i++) {
      try {
        buckets.add(Collections.singletonList(new SerializedDataPacket(bufferManager.getAllocator(), in)));
      } catch (Throwable t) {
        // Releases the buffers of buckets read so far before the failure propagates.
        close();
        throw t;
      }
    }
  }

  @Override
  public BucketedDataPacket transferWith(BufferManager bufferManager) {
    // New packets for the target manager; this packet's own packets are left as they are.
    List<List<AbstractDataPacket>> borrowedBuckets = new ArrayList<>(buckets.size());

    for (List<AbstractDataPacket> bucket : buckets) {
      List<AbstractDataPacket> borrowedBucket = new ArrayList<>(bucket.size());
      try {
        for (AbstractDataPacket packet : bucket) {
          borrowedBucket.add(packet.transferWith(bufferManager));
        }
        // A bucket is added only after all its packets transferred, so the cleanup below never
        // closes a packet twice.
        borrowedBuckets.add(borrowedBucket);
      } catch (Throwable t) {
        // need to close all packets in this bucket
        for (AbstractDataPacket packet : borrowedBucket) {
          try {
            packet.close();
          } catch (Throwable t1) {
            t.addSuppressed(t1);
          }
        }

        // and all previous buckets
        for (List<AbstractDataPacket> b1 : borrowedBuckets) {
          for (AbstractDataPacket packet : b1) {
            try {
              packet.close();
            } catch (Throwable t1) {
              t.addSuppressed(t1);
            }
          }
        }
        throw t;
      }
    }

    return new BucketedDataPacket(borrowedBuckets);
  }


  @Override
  public String toString() {
    return String.format("BucketedDataPacket[size=%s]", buckets.size());
  }

  /**
   * Iterates over the data packets of all buckets.
   */
  public Iterable<AbstractDataPacket> packets() {
    // Each call to iterator() streams the buckets afresh, so the iterable can be walked more than
    // once.
    return () -> buckets.stream().flatMap(Collection::stream).iterator();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeVInt(buckets.size());
    for (List<? extends AbstractDataPacket> bucket : buckets) {
      // One serialized packet per bucket; PacketCodec expects the bucket to be non-empty.
      PacketCodec.writePackets(bucket, out);
    }
  }

  @Override
  public void close() {
    // The first failure is kept and later ones are added as suppressed, so every packet still gets
    // a close attempt.
    Throwable throwable = null;
    for (List<AbstractDataPacket> bucket : buckets) {
      for (AbstractDataPacket packet : bucket) {
        try {
          packet.close();
        } catch (Throwable e) {
          if (throwable == null) {
            throwable = e;
          } else {
            throwable.addSuppressed(e);
          }
        }
      }
    }

    buckets.clear();

    if (throwable != null) {
      // Unchecked throwables are rethrown as they are; checked ones are wrapped in a
      // RuntimeException.
      throw Throwables.propagate(throwable);
    }
  }
}
