/*
 * Buffers incoming tuples in one vector batch writer at a time and passes each filled writer to
 * the manager for broadcasting. uploadTo opens a writer through the inner factory when none is
 * open and writes the tuple, then calls finish once the writer reaches maxOutputSize bytes. finish
 * flushes the writer, adds its rows and bytes to this collector's counters and hands it over, or
 * closes it if it holds no rows. close releases a writer that was never handed over.
 */
package io.siren.federate.core.io.collector.broadcast;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.AbstractCollector;
import io.siren.federate.core.io.writer.VectorBatchWriter;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastTupleCollector extends AbstractCollector {

    private static final Logger logger = LoggerFactory.getLogger(BroadcastTupleCollector.class);

    protected final int maxOutputSize;
    private int tupleCount = 0;
    private long byteCount = 0;


    protected VectorBatchWriter currentOutput;
    private final OutputFactory outputFactory;

    BroadcastTupleCollector(BroadcastTupleCollectorManager manager) {
        super(manager);

        // The writer size cap is a quarter of the manager's packet size but never below 4096
        // bytes: a 1,048,576-byte packet gives 262,144, while an 8,192-byte packet gives 2,048,
        // which is raised to 4,096.
        maxOutputSize = Math.max(4096, manager.getPacketSize() / 4);
        outputFactory = new OutputFactory(manager.getTargetNodes());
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
    public void uploadTo(Tuple tuple) throws IOException {
        if (currentOutput == null) {
            currentOutput = outputFactory.createOutput();
        }
        currentOutput.write(tuple);

        if (currentOutput.bytesWritten() >= maxOutputSize) {
            // The current output is full, finish it
            finish();
        }
    }

    @Override
    public void onCancel() {}

    @Override
    public void finish() {
        if (currentOutput != null) {
            if (currentOutput.getRowCount() > 0) {
                currentOutput.flush();
                tupleCount += currentOutput.getRowCount();
                byteCount += currentOutput.bytesWritten();
                // Ownership passes to the manager here, and the field is cleared below so that
                // close does not also close a writer the manager now holds.
                manager.addPartition(currentOutput);
            } else {
                currentOutput.close();
            }
            currentOutput = null;
        }
    }

    @Override
    public void close() {
        if (currentOutput != null) {
            logger.debug("[{}][{}][{}] An output in the broadcast collector was not uploaded, " +
                    "likely due to an execution error.", currentOutput.getJobId(),
                    currentOutput.getSourceId(), currentOutput.getDataId());
            currentOutput.close();
        }
    }

    private class OutputFactory {
        /**
         * Captured when the collector is built, so every writer this collector creates is
         * addressed to the same node list.
         */
        private final String[] targetNodes;

        OutputFactory(String[] targetNodes) {
            this.targetNodes = targetNodes;
        }

        VectorBatchWriter createOutput() throws IOException {
            final VectorBatchWriter output = new VectorBatchWriter(manager.getJobId(), manager.getDataId(),
                    Collections.emptyList(), manager.getSourceId(), targetNodes);
            try {
                // If initialize fails, the half-built writer is still closed before the exception
                // propagates; catching Exception compiles against throws IOException because the
                // rethrow keeps the precise checked type.
                output.initialize(manager.getSchema(), maxOutputSize, manager.getBufferManager());
            } catch (Exception ex) {
                output.close();
                throw ex;
            }
            return output;
        }
    }
}
