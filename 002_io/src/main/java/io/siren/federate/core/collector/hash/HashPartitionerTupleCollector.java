/*
 * Splits one producer's tuples across a fixed set of partitions, using a long key from column 0,
 * with the partitions spread evenly over the target nodes. Full per-partition writers are handed
 * to the shared manager. Each partition has at most one open writer, created on first use and
 * addressed to a single node, with the partition's index within that node as its path. A writer is
 * handed off once it holds 512 tuples, and flushAll hands off all remaining writers in one collect
 * call. Totals count only handed-off tuples and bytes, and close discards whatever was never
 * handed off.
 */
package io.siren.federate.core.collector.hash;

import com.google.common.base.Throwables;

import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.TupleBatch;
import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.AbstractTupleCollector;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.vector.read.ColumnEncoding;
import io.siren.federate.core.vector.write.PayloadKind;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionerTupleCollector extends AbstractTupleCollector {

    private static final Logger logger = LoggerFactory.getLogger(HashPartitionerTupleCollector.class);

    private final int packetTuples;

    protected final int partitionCount;

    protected static final int DEFAULT_PACKET_TUPLES = 512;

    private int uploadedTupleCount = 0;

    private long uploadedByteCount = 0;

    private final TupleWriter[] partitionOutputs;

    protected final TupleBatch batchSchema;

    public HashPartitionerTupleCollector(HashPartitionerTupleCollectorManager hashPartitionerTupleCollectorManager) {
        super(hashPartitionerTupleCollectorManager);
        final int partitionsPerNode = hashPartitionerTupleCollectorManager.getPartitionsPerNode();
        // Partitions are numbered across all nodes; with 2 nodes and 32 per node there are 64, and
        // the target node list must already be set when the collector is built.
        this.partitionCount = hashPartitionerTupleCollectorManager.getTargetNodes().length * partitionsPerNode;
        this.partitionOutputs = new TupleWriter[partitionCount];
        this.packetTuples = DEFAULT_PACKET_TUPLES;
        this.batchSchema = createBatchSchema();
    }

    protected TupleBatch createBatchSchema() {
        final TupleSchema tupleSchema = manager.getTupleSchema();
        // The shard id column is encoded as single-valued and every other column as growing; this
        // one batch template is shared by every writer the collector opens.
        final int shardColumnIndex = tupleSchema.getColumnIndex("_shard_id");
        final ColumnEncoding[] vectorCodecs = new ColumnEncoding[tupleSchema.getColumnCount()];
        for (int i = 0; i < tupleSchema.getColumnCount(); ++i) {
            if (i == shardColumnIndex) {
                vectorCodecs[i] = new ColumnEncoding(ColumnEncoding.Cardinality.SINGLE_VALUED);
            } else {
                vectorCodecs[i] = new ColumnEncoding(ColumnEncoding.Cardinality.GROWING);
            }
        }
        return new TupleBatch(vectorCodecs);
    }

    private TupleWriter getPartitionOutput(int partition) {
        if (partitionOutputs[partition] == null) {
            final HashPartitionerTupleCollectorManager hashManager = (HashPartitionerTupleCollectorManager) this.manager;
            // Partition p goes to node p / partitionsPerNode with path p % partitionsPerNode; with
            // 32 per node, partition 45 lands on node 1 under path "13".
            final List<String> path = Collections.singletonList(Integer.toString(partition % hashManager.getPartitionsPerNode()));
            partitionOutputs[partition] = createOutput(hashManager.getTargetNodes()[partition / hashManager.getPartitionsPerNode()], path);
        }
        return partitionOutputs[partition];
    }

    protected TupleWriter createOutput(String targetNode, List<String> path) {
        final TupleWriter output = new TupleWriter(manager.getJobId(), manager.getSourceId(), path, manager.getPacketSize(), new String[] {targetNode});
        output.open(manager.getTupleSchema(), batchSchema, PayloadKind.PARTITIONED, packetTuples, manager.getBufferManager());
        return output;
    }

    /**
     * Protected so subclasses can change when a partition writer is handed off.
     */
    protected boolean isFull(TupleWriter output) {
        return output.getNumTuples() >= packetTuples;
    }

    @Override
    public int getTupleCount() {
        return uploadedTupleCount;
    }

    @Override
    public long getByteCount() {
        return uploadedByteCount;
    }

    @Override
    public void append(Tuple tuple) throws IOException {
        // The key is read from column 0; with 64 partitions, key 70 maps to partition 6, and key
        // -1, masked to Long.MAX_VALUE, maps to 63.
        final long key = tuple.getLong(0);
        // clear the sign bit so that the partition index is never negative
        final int partition = (int) ((key & 0x7F_FF_FF_FF_FF_FF_FF_FFL) % partitionCount);
        getPartitionOutput(partition).writeTuple(tuple);
        if (isFull(partitionOutputs[partition])) {
            uploadedTupleCount += partitionOutputs[partition].getNumTuples();
            uploadedByteCount += partitionOutputs[partition].getSize();
            manager.collect(partitionOutputs[partition]);
            // Clearing the slot makes the next tuple for this partition open a fresh writer, since
            // the manager now holds this one.
            partitionOutputs[partition] = null;
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void flushAll() {
        final TupleWriter[] filteredOutputs = Arrays.stream(partitionOutputs)
                .filter(o -> o != null)
                .toArray(TupleWriter[]::new);
        if (filteredOutputs.length != 0) {
            uploadedTupleCount += Arrays.stream(filteredOutputs).mapToInt(output -> output.getNumTuples()).sum();
            uploadedByteCount += Arrays.stream(filteredOutputs).mapToLong(output -> output.getSize()).sum();
            manager.collect(filteredOutputs);
            // All slots are cleared in one step because every non-null writer was just passed to
            // the manager.
            Arrays.fill(partitionOutputs, null);
        }
    }

    @Override
    public void close() {
        // Every writer is attempted even if one discard throws; the first failure is rethrown
        // through Guava's propagate, with later ones attached as suppressed.
        Throwable throwable = null;
        for (TupleWriter output: partitionOutputs) {
            try {
                if (output != null) {
                    logger.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.",
                            output.getJobId(), output.getSourceId(), output.getDataId());
                    output.discard();
                }
            } catch (Throwable e) {
                if (throwable == null) {
                    throwable = e;
                } else {
                    throwable.addSuppressed(e);
                }
            }
        }
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }
}
