/*
 * Routes each incoming tuple to one of partitionCount outputs by its first column read as a long
 * key, creating each output lazily and handing it to the manager once it reaches the batch size. A
 * partition index p maps to target node p / partitionsPerNode and to the sub-path p %
 * partitionsPerNode. All outputs share one VectorSet. The tuple and byte totals count only outputs
 * already handed over. flushAll hands over every partial output, and close discards whatever is
 * still held, so flushAll has to run before close for the remaining tuples to reach the manager.
 */
package io.siren.federate.core.data.tuple.collector.hash;

import com.google.common.base.Throwables;

import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.VectorSet;
import io.siren.federate.core.data.tuple.collector.AbstractTupleCollector;
import io.siren.federate.core.data.tuple.output.TupleOutput;
import io.siren.federate.core.data.vector.VectorCodec;
import io.siren.federate.core.data.vector.format.VectorFormat;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashPartitionTupleCollector extends AbstractTupleCollector {

    private static final Logger LOG = LoggerFactory.getLogger(HashPartitionTupleCollector.class);
    private static final int FAN_OUT = 4;

    private final int batchSize;
    protected final int partitionCount;
    protected static final int DEFAULT_BATCH_SIZE = 512;

    private int tupleCount = 0;
    private long byteCount = 0;
    private final TupleOutput[] outputs;
    protected final VectorSet vectorSet;

    public HashPartitionTupleCollector(HashPartitionTupleCollectorManager hashPartitionerTupleCollectorManager) {
        super(hashPartitionerTupleCollectorManager);
        int partitionsPerNode = hashPartitionerTupleCollectorManager.getPartitionsPerNode();
        this.partitionCount = hashPartitionerTupleCollectorManager.getTargetNodes().length * partitionsPerNode;
        this.outputs = new TupleOutput[partitionCount];
        // Each node's packet is split across its partitions and a fan-out of 4. For example,
        // packetSize 65536 with 32 partitions per node gives 65536 / 32 / 4 = 512. A packet
        // smaller than partitionsPerNode * 4 divides to 0, so DEFAULT_BATCH_SIZE is used instead.
        int size = this.manager.getPacketSize() / partitionsPerNode / FAN_OUT;
        this.batchSize = size == 0 ? DEFAULT_BATCH_SIZE : size;
        this.vectorSet = createVectorSet();
    }

    /**
     * This is called from the constructor, so an override can only rely on manager, not on a
     * subclass's own fields.
     */
    protected VectorSet createVectorSet() {

        final TupleSchema tupleSchema = manager.getTupleSchema();
        int shardColumnIndex = tupleSchema.getColumnIndex("_shard_id");
        //Create the codec array
        VectorCodec[] vectorCodecs = new VectorCodec[tupleSchema.getColumnCount()];
        // Initialize codecs from the schema (variable length)
        for (int i = 0; i < tupleSchema.getColumnCount(); i++) {
            if (i == shardColumnIndex) {
                vectorCodecs[i] = new VectorCodec(VectorCodec.CodecType.SINGLE_VALUED); // the shard will be the same for all tuples in the outputs
            } else {
                vectorCodecs[i] = new VectorCodec(VectorCodec.CodecType.GROWING);
            }
        }

        return new VectorSet(vectorCodecs);
    }

    /**
     * The slot is empty on the first tuple for a partition and again after its output was handed
     * over, so a fresh output is built here in both cases.
     */
    private TupleOutput getOutput(int partition) {
        if (outputs[partition] == null) {
            HashPartitionTupleCollectorManager mng = (HashPartitionTupleCollectorManager) manager;
            //noinspection ConstantConditions
            List<String> path = Collections.singletonList(Integer.toString(partition % mng.getPartitionsPerNode()));
            // With 32 partitions per node, partition 70 goes to target node index 2 with path "6".
            outputs[partition] = createOutput(mng.getTargetNodes()[partition / mng.getPartitionsPerNode()], path);
        }
        return outputs[partition];
    }

    protected TupleOutput createOutput(String targetNode, List<String> path) {
        TupleOutput output = new TupleOutput(manager.getJobId(), manager.getDataId(), path, manager.getSourceId(), new String[] {targetNode});
        output.initialize(manager.getTupleSchema(), vectorSet, VectorFormat.DEFAULT, batchSize, manager.getBufferManager());
        return output;
    }

    protected boolean isFull(TupleOutput output) {
        // Compares against this collector's batchSize; subclasses override this to apply their own
        // limit.
        return output.getTupleCount() >= batchSize;
    }

    @Override
    public int getTupleCount() {
        return tupleCount;
    }

    @Override
    public long getByteCount() {
        return byteCount;
    }

    @Override
    public void addTuple(Tuple tuple) throws IOException {
        long key = tuple.getLong(0);

        // Masking the sign bit keeps the remainder non-negative for negative keys. For example,
        // key -5 becomes 2^63 - 5, and with 4 partitions that gives partition 3.
        int partition = (int) ((key & 0x7FFFFFFFFFFFFFFFL) % partitionCount);   // unset the sign bit
        //---- Add the tuple to the given outputs
        getOutput(partition).add(tuple);

        // Once an output is full, its counts join the totals, it passes to the manager, and the
        // slot is cleared so the next tuple starts a new output.
        if (isFull(outputs[partition])) {
            tupleCount += outputs[partition].getTupleCount();
            byteCount += outputs[partition].getByteCount();
            manager.addOutputs(outputs[partition]);
            outputs[partition] = null;
        }
    }

    @Override
    public void flush() {
        // no op
    }

    @Override
    public void flushAll() {
        // Only partitions that received tuples since their last hand-off have an output, so empty
        // slots are skipped. Clearing the array afterwards leaves close nothing to discard.
        final TupleOutput[] filteredOutputs = Arrays.stream(outputs).filter(o -> o != null).toArray(TupleOutput[]::new);
        if (filteredOutputs.length != 0) {
            tupleCount += Arrays.stream(filteredOutputs).mapToInt(TupleOutput::getTupleCount).sum();
            byteCount += Arrays.stream(filteredOutputs).mapToLong(TupleOutput::getByteCount).sum();
            manager.addOutputs(filteredOutputs);
            Arrays.fill(outputs, null);
        }
    }

    @Override
    public void close() {
        // Every leftover output is discarded even if one discard throws. The first failure is
        // rethrown unchecked, and later failures are attached as suppressed.
        Throwable throwable = null;
        for(TupleOutput output: outputs) {
            try {
                if(output != null) {
                    LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.", output.getJobId(), output.getDataId(), output.getSourceId());
                    output.discard();
                }
            } catch (Throwable e) {
                if(throwable == null) {
                    throwable = e;
                } else {
                    throwable.addSuppressed(e);
                }
            }
        }
        if(throwable != null) {
            throw Throwables.propagate(throwable);
        }
    }
}
