/*
 * Buffers one producer's tuples into a single broadcast writer addressed to all target nodes, then
 * hands each filled writer to the shared manager. append opens a writer lazily, writes the tuple
 * and counts pending tuples. When that count reaches the manager's batch size, flushAll passes the
 * writer to manager.collect and drops the reference, so the next append opens a fresh writer. The
 * tuple and byte totals grow only on a hand-off, so they do not include tuples still buffered.
 * close discards a writer that was never handed off.
 */
package io.siren.federate.core.collector.broadcast;

import io.siren.federate.core.data.tuple.Tuple;
import io.siren.federate.core.data.tuple.TupleBatch;
import io.siren.federate.core.data.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.collector.AbstractTupleCollector;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.vector.read.ColumnEncoding;
import io.siren.federate.core.vector.write.PayloadKind;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastTupleCollector extends AbstractTupleCollector {

    private static final Logger logger = LoggerFactory.getLogger(BroadcastTupleCollector.class);

    /**
     * Copied from the manager at construction and used twice: as the flush threshold and as the
     * capacity passed when each writer is opened.
     */
    protected int batchSize;

    /**
     * Tuples written to the current writer since it was opened; reset to zero only after a
     * hand-off to the manager.
     */
    private int pendingTupleCount;

    private int tupleCount = 0;

    private long byteCount = 0;

    protected TupleWriter currentOutput;

    private final BroadcastOutputFactory outputFactory;

    public BroadcastTupleCollector(BroadcastTupleCollectorManager broadcastTupleCollectorManager) {
        super(broadcastTupleCollectorManager);
        this.batchSize = broadcastTupleCollectorManager.getBatchSize();
        this.outputFactory = new BroadcastOutputFactory(broadcastTupleCollectorManager.getTargetNodes());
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
    public void append(Tuple tuple) throws IOException {
        if (currentOutput == null) {
            currentOutput = outputFactory.createOutput();
        }
        currentOutput.writeTuple(tuple);
        ++pendingTupleCount;
        if (pendingTupleCount >= batchSize) {
            flushAll();
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void flushAll() {
        if (currentOutput != null) {
            if (pendingTupleCount > 0) {
                // The totals are read from the writer itself before the hand-off, after which this
                // collector drops its reference.
                tupleCount += currentOutput.getNumTuples();
                byteCount += currentOutput.getSize();
                manager.collect(currentOutput);
                pendingTupleCount = 0;
            } else {
                // A writer that was opened but got no pending tuples is discarded rather than
                // collected, so the manager only receives writers this collector wrote to.
                currentOutput.discard();
            }
            currentOutput = null;
        }
    }

    @Override
    public void close() {
        if (currentOutput != null) {
            logger.debug("[{}][{}][{}] An output in the broadcast collector was not uploaded, likely due to an execution error.",
                currentOutput.getJobId(), currentOutput.getSourceId(), currentOutput.getDataId());
            currentOutput.discard();
        }
    }

    private class BroadcastOutputFactory {

        private final String[] targetNodes;

        BroadcastOutputFactory(String[] targetNodes) {
            this.targetNodes = targetNodes;
        }

        TupleWriter createOutput() {
            // Every writer carries the full target node array and an empty path, so the same
            // payload is addressed to all nodes.
            TupleWriter output = new TupleWriter(manager.getJobId(), manager.getSourceId(), Collections.emptyList(), manager.getPacketSize(), targetNodes);
            output.open(manager.getTupleSchema(), createVectorBatch(), PayloadKind.BROADCAST, batchSize, manager.getBufferManager());
            return output;
        }

        private TupleBatch createVectorBatch() {
            TupleSchema tupleSchema = manager.getTupleSchema();
            // Each column gets a growing-cardinality encoding; unlike the hash partitioner, no
            // column is encoded as single-valued.
            ColumnEncoding[] vectorCodecs = new ColumnEncoding[tupleSchema.getColumnCount()];
            for (int i = 0; i < tupleSchema.getColumnCount(); ++i) {
                vectorCodecs[i] = new ColumnEncoding(ColumnEncoding.Cardinality.GROWING);
            }
            return new TupleBatch(vectorCodecs);
        }
    }
}
