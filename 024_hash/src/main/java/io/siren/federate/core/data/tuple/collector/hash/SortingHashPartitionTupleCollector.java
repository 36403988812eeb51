/*
 * Variant of the hash-partition collector whose outputs sort their tuples on the manager's
 * fork-join pool. All columns except the shard column use fixed-length codecs. The batch limit is
 * packetSize / partitionsPerNode without the fan-out divisor of 4. Partitioning, hand-off and
 * close behave as in the parent.
 */
package io.siren.federate.core.data.tuple.collector.hash;

import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.VectorSet;
import io.siren.federate.core.data.tuple.output.SortingTupleOutput;
import io.siren.federate.core.data.tuple.output.TupleOutput;
import io.siren.federate.core.data.vector.VectorCodec;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

public class SortingHashPartitionTupleCollector extends HashPartitionTupleCollector {

    private final int batchSize2;
    private final ForkJoinPool sortPool;

    public SortingHashPartitionTupleCollector(SortingHashPartitionTupleCollectorManager sortingHashPartitionerTupleCollectorManager) {
        // The super constructor already calls the createVectorSet override, before sortPool and
        // batchSize2 are set. That override therefore uses only manager.
        super(sortingHashPartitionerTupleCollectorManager);
        this.sortPool = sortingHashPartitionerTupleCollectorManager.getSortPool();
        // For example, 65536 / 32 gives 2048 tuples per sorted output, four times the parent's 512
        // for the same packet. A packet smaller than partitionsPerNode divides to 0, so 512 is
        // used instead.
        int size = manager.getPacketSize() / sortingHashPartitionerTupleCollectorManager.getPartitionsPerNode();
        this.batchSize2 = size == 0 ? DEFAULT_BATCH_SIZE: size;
    }

    @Override
    protected VectorSet createVectorSet() {

        final TupleSchema tupleSchema = manager.getTupleSchema();
        int shardColumnIndex = tupleSchema.getColumnIndex("_shard_id");
        //Create the codec array
        VectorCodec[] vectorCodecs = new VectorCodec[tupleSchema.getColumnCount()];
        // Initialize codecs from the schema (fixed length, for sorted collection)
        for (int i = 0; i < tupleSchema.getColumnCount(); i++) {
            if (i == shardColumnIndex) {
                vectorCodecs[i] = new VectorCodec(VectorCodec.CodecType.SINGLE_VALUED); // the shard will be the same for all tuples in the outputs
            } else {
                vectorCodecs[i] = new VectorCodec(VectorCodec.CodecType.FIXED);
            }
        }

        return new VectorSet(vectorCodecs);
    }

    @Override
    protected TupleOutput createOutput(String targetNode, List<String> path) {
        SortingTupleOutput output = new SortingTupleOutput(manager.getJobId(), manager.getDataId(), path, manager.getSourceId(), new String[]{targetNode});
        // Each sorted output is sized to batchSize2 and sorts on the pool shared by every
        // collector of the manager.
        output.initializeSorted(manager.getTupleSchema(), vectorSet, batchSize2, sortPool, manager.getBufferManager());
        return output;
    }

    @Override
    protected boolean isFull(TupleOutput output) {
        // The parent's addTuple calls this, so outputs are handed over at batchSize2 rather than
        // at the parent's smaller batch size.
        return output.getTupleCount() >= batchSize2;
    }
}
