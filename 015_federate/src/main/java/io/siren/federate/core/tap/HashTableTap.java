package io.siren.federate.core.tap;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.action.task.TaskCancelledException;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.io.record.RecordBatch;
import io.siren.federate.core.io.record.key.KeyReader;
import io.siren.federate.core.io.record.key.KeyReaderFactory;
import io.siren.federate.core.io.record.writer.ColumnWriter;
import io.siren.federate.core.io.record.writer.ColumnWriterFactory;
import io.siren.federate.core.io.tuple.input.CollectionInput;
import io.siren.federate.core.io.tuple.input.TupleSet;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.vector.VectorTypeRegistration;
import io.siren.federate.core.join.VectorizedHashJoinTask.WorkerReport;
import io.siren.federate.core.execution.pipeline.tap.schema.TapSchema;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Join tap that loads the distinct table keys into a hash set, then scans the probe side. For each
 * probe row whose key is in the set, it emits the row's aligned position as an INT column. Batches
 * carry the probe input, the stride and the table input as metadata, so consumers can resolve
 * those positions.
 */
public class HashTableTap extends AbstractJoinTap {

    private final Field probeOffsetField;

    /**
     * Writer for the probe offsets of the matching keys
     */
    private ColumnWriter pointerWriter;
    /**
     * Sized from the table row count and released in execute's finally, so a tap can run only
     * once.
     */
    private LongScatterSet keySet;
    private RecordBatch outputBatch;
    /**
     * Stride of the emitted positions: the row count of the largest probe collection.
     */
    private int maxCollectionSize;
    private boolean stopped = false;

    public HashTableTap(final TransferInfo context, TapSchema tapSchema, BufferAllocator allocator,
                        WorkerReport report,
                        int probeKeyPos, int tableKeyPos,
                        TupleSet probeInput, TupleSet tableInput) {
        super(context, tapSchema, allocator, report, probeKeyPos, tableKeyPos, probeInput, tableInput);

        // The expected-size hint lets the set hold every table row without rehashing; duplicate
        // keys only use less of it.
        this.keySet = new LongScatterSet(this.tableInput.getRowCount());
        this.probeOffsetField = createProbeOffsetField();
    }

    @Override
    protected String getTapName() {
        return "hash_table_tap";
    }


    private static Field createProbeOffsetField() {
        final FieldType type = new FieldType(false, new VectorTypeRegistration(VectorType.INT), null, null);
        return new Field("_probe_offset_field", type, null);
    }

    /**
     * Iterate over the table and insert them as keys on the HPPC hash set.
     * We don't need the values.
     */
    private void buildHashTable() {
        for (CollectionInput batch : tableInput) {
            final ColumnVector keys = batch.getColumn(tableKeyPos);
            final int nbKeys = keys.size();
            final KeyReader keyReader = KeyReaderFactory.create(keys);
            for (int i = 0; i < nbKeys; i++) {
                final long key = keyReader.readKey();
                // A negative index means the key is absent and encodes its insertion slot, so
                // indexInsert reuses this lookup instead of hashing again. Duplicate table keys
                // are stored once.
                final int keyIndex = keySet.indexOf(key);
                if (keyIndex < 0) {
                    // key does not already exist, add it to the index
                    keySet.indexInsert(keyIndex, key);
                }
            }
        }
    }


    /**
     * Iterate over the "probe" collection and join with the table using the pre-built hash set.
     * For every probe key found in the table, its position in the "probe" collection is written
     * to the "pointer" vector, which is emitted in batches.
     *
     * The positions are padded to a multiple of the largest probe collection size.
     */
    private void probeHashTable() {
        // compute the largest probe collection size, used to align the pointers
        maxCollectionSize = 0;
        // The probe input is iterated twice: once here for the stride and once below to probe.
        for (CollectionInput i : probeInput) {
            if (i.getRowCount() > maxCollectionSize) {
                maxCollectionSize = i.getRowCount();
            }
        }

        // probe position that advance irrespective of the number of matches or total number
        // of keys in a probe collection
        int pointer = 0;
        // actual number of elements currently on the output batch
        int count = 0;
        newOutputBatch();
        for (final CollectionInput input : probeInput) {
            final ColumnVector keys = input.getColumn(probeKeyPos);
            final int nbKeys = keys.size();
            // each collection gets its own one-pass key reader
            final KeyReader keyReader = KeyReaderFactory.create(keys);
            for (int currentCursor = 0; currentCursor < nbKeys; currentCursor++) {
                final long key = keyReader.readKey();
                if (keySet.contains(key)) {
                    // The global position is written, not currentCursor, so offsets stay unique
                    // across collections.
                    pointerWriter.write(pointer);
                    count++;
                    if (count >= batchSize) {
                        // emit the batch and reset
                        emitBatch(count);
                        // stopped is set by onBatch once the task is completed; emitBatch has
                        // already closed the batch.
                        if (stopped) {
                            // stop the execution, the output batch was already closed
                            return;
                        }
                        count = 0;
                        newOutputBatch();
                    }
                }
                // Advance on the probe collection for each value we get no matter
                // if we matched or not
                pointer++;
            }

            // we need to skip pointer to make it align with the maximum number of elements
            // on the probe side
            final int padding = maxCollectionSize == 0 ? 0 : pointer % maxCollectionSize;
            // Rounds pointer up to the next multiple of the stride, so each collection starts at a
            // slot boundary. E.g. with stride 5, a collection of 3 rows gets 0 to 2; padding 3
            // adds 2, and the next collection starts at 5. A collection of exactly 5 rows, or with
            // no keys, leaves pointer unchanged.
            if (padding != 0) {
                final int incr = maxCollectionSize - padding;
                pointer += incr;
            }
        }
        // Zero here means either no key matched, or the previous full batch was just emitted and
        // this fresh batch is still empty.
        if (count == 0) {
            // nothing to emit, free up all the buffers
            outputBatch.close();
        } else {
            emitBatch(count);
        }
    }

    /**
     * Sets every vector's value count to the number of written rows before sealing. The batch is
     * closed in finally whether emit returns or throws, so a new one must be opened before writing
     * again.
     */
    private void emitBatch(int count) {
        try {
            for (int i = 0; i < outputBatch.getSchema().size(); i++) {
                outputBatch.getVector(i).setValueCount(count);
            }
            outputBatch.seal();
            final Batch batch = new BatchImpl(outputBatch);
            batch.putMetaObject("tap.cartesian.probe.input", probeInput);
            batch.putMetaObject("tap.cartesian.probe.max_collection_size", maxCollectionSize);
            batch.putMetaObject("tap.cartesian.probe.offset_field", probeOffsetField);
            batch.putMetaObject("tap.cartesian.hash_table.input", tableInput);

            emit(batch);
        } finally {
            outputBatch.close();
        }
    }

    private void newOutputBatch() {
        outputBatch = new RecordBatch(allocator, schema, batchSize);

        // initialize writer for the "probe" offset
        final ColumnVector vector = outputBatch.getVector(probeOffsetField);
        pointerWriter = ColumnWriterFactory.create(vector);
    }

    @Override
    protected void execute() {
        try {
            this.report.markPhaseOneStart();
            // 1st step: build the hashtable
            buildHashTable();
            this.report.markPhaseOneEnd();

            // 2nd step: probe the hashtable
            this.report.markPhaseTwoStart();
            probeHashTable();
            this.report.markPhaseTwoEnd();
        } catch (Throwable t) {
            // Release the Arrow buffers before propagating. Cancellation passes through unwrapped;
            // anything else becomes a PipelineException.
            if (outputBatch != null) {
                outputBatch.close();
            }

            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }

            throw new PipelineException(t);
        } finally {
            // release and free the resource, the hash table can be huge here
            keySet.release();
            keySet = null;
        }
    }

    @Override
    protected void onBatch(final Batch batch) {
        // Once the task is completed, the batch is not forwarded and the probe loop stops. Empty
        // batches are dropped, and this method does not close the batch.
        if (context.isCompleted()) {
            // acknowledge the completion of this tap's task
            stopped = true;
        } else if (outputBatch.getRowCount() == 0) {
            // avoid emitting if there was no output
        } else {
            consumer.accept(batch);
        }
    }
}
