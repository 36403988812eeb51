/*
 * Spreads tuples across partitionsPerNode partitions on each target node, choosing the partition
 * from the unsigned 64-bit key in column 0. Each partition gets its own vector batch writer on
 * first use. The writer is tagged with one target node and a one-element path holding the
 * partition's index within that node. A writer that reaches 4096 bytes is flushed, counted and
 * handed to the manager at once. finish hands over all remaining writers in one call, and close
 * closes any writers still held.
 */
package io.siren.federate.core.io.collector.hash;

import com.google.common.base.Throwables;

import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.AbstractCollector;
import io.siren.federate.core.io.writer.VectorBatchWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionerTupleCollector extends AbstractCollector {

    private final static Logger logger = LoggerFactory.getLogger(HashPartitionerTupleCollector.class);

    private final int partitionThreshold;
    private final int partitionCount;

    private final static int DEFAULT_THRESHOLD = 4096;
    private int tupleCount = 0;
    private long byteCount = 0;

    private final VectorBatchWriter[] partitionOutputs;

    private final NullableUInt8Holder keyHolder = new NullableUInt8Holder();

    HashPartitionerTupleCollector(final HashPartitionerTupleCollectorManager hashPartitionerTupleCollectorManager) {
        super(hashPartitionerTupleCollectorManager);

        final int partitionsPerNode = hashPartitionerTupleCollectorManager.getPartitionsPerNode();
        // The manager's target nodes must be set before construction; there is one slot per
        // partition, so 3 nodes with 32 partitions each gives 96 slots.
        partitionCount = hashPartitionerTupleCollectorManager.getTargetNodes().length * partitionsPerNode;

        partitionOutputs = new VectorBatchWriter[partitionCount];

        this.partitionThreshold = DEFAULT_THRESHOLD;
    }

    private VectorBatchWriter getOrCreateOutput(final int partition) throws IOException {
        VectorBatchWriter output = partitionOutputs[partition];
        if (output == null) {
            final HashPartitionerTupleCollectorManager mng = (HashPartitionerTupleCollectorManager) manager;
            // Partitions are laid out node by node: with 32 per node, partition 40 goes to node
            // index 1 with path "8".
            final List<String> path = Collections.singletonList(Integer.toString(partition % mng.getPartitionsPerNode()));
            output = createOutput(mng.getTargetNodes()[partition / mng.getPartitionsPerNode()], path);
            partitionOutputs[partition] = output;
        }
        return output;
    }

    private VectorBatchWriter createOutput(final String targetNode, final List<String> path) throws IOException {
        final VectorBatchWriter output = new VectorBatchWriter(manager.getJobId(),
                manager.getDataId(), path, manager.getSourceId(), new String[] {targetNode});
        try {
            output.initialize(manager.getSchema(), partitionThreshold, manager.getBufferManager());
        } catch (Exception ex) {
            output.close();
            throw ex;
        }
        return output;
    }

    private boolean isFull(final VectorBatchWriter output) {
        return output.bytesWritten() >= partitionThreshold;
    }

    @Override
    public int getPacketCount() {
        return tupleCount;
    }

    @Override
    public long getBytesUploaded() {
        return byteCount;
    }

    @Override
    public void uploadTo(final Tuple tuple) throws IOException {

        tuple.getNullableUInt8(0, keyHolder);
        assert keyHolder.isSet > 0;

        final long key = keyHolder.value;
        // clear the sign bit to avoid negative modulos
        final int partition = (int) ((key & Long.MAX_VALUE) % partitionCount);

        final VectorBatchWriter output = getOrCreateOutput(partition);

        output.write(tuple);

        if (isFull(output)) {
            output.flush();
            tupleCount += output.getRowCount();
            byteCount += output.bytesWritten();
            manager.addPartition(output);
            // Clearing the slot makes the next tuple for this partition open a new writer, and it
            // stops close from closing a writer the manager now owns.
            partitionOutputs[partition] = null;
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void finish() {
        // Each writer is flushed while filtering, before its row and byte counts are read below.
        final VectorBatchWriter[] filteredOutputs = Arrays.stream(partitionOutputs)
                .filter(Objects::nonNull) // skip not-yet-created partitions
                .peek(OutputBatch::flush)
                .toArray(VectorBatchWriter[]::new);
        if (filteredOutputs.length != 0) {
            tupleCount += Arrays.stream(filteredOutputs).mapToInt(VectorBatchWriter::getRowCount).sum();
            byteCount += Arrays.stream(filteredOutputs).mapToLong(VectorBatchWriter::bytesWritten).sum();
            // All remaining writers go to the manager in one call, which holds the manager's lock
            // across the whole array.
            manager.addPartitions(filteredOutputs);
            // Slots are cleared only after the handover, so close sees none of these writers; when
            // no writers exist, nothing changes.
            Arrays.fill(partitionOutputs, null);
        }
    }

    @Override
    public void close() {
        // The first failure is kept and later ones are attached as suppressed, so every writer
        // gets a close attempt. Throwables.propagate rethrows unchecked throwables as they are and
        // wraps checked ones in a RuntimeException.
        Throwable throwable = null;
        for (final VectorBatchWriter output : partitionOutputs) {
            try {
                if (output != null) {
                    logger.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, " +
                                    "likely due to an execution error.", output.getJobId(),
                            output.getSourceId(), output.getDataId());
                    output.close();
                }
            } catch (Throwable t) {
                if (throwable == null) {
                    throwable = t;
                } else {
                    throwable.addSuppressed(t);
                }
            }
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }
}
