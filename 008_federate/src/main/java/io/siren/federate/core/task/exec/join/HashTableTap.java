/*
 * Joins a probe partition to a table partition on long keys and emits batches of row pointer pairs
 * rather than joined values. doStart first builds a hash table of per-key counts and offsets over
 * the table side, plus a flat vector of table row pointers grouped by key. It then probes, writing
 * one output row for each matching table row, holding the probe pointer and the table pointer.
 * Pointers are padded per input batch, so each batch starts at a multiple of the largest batch
 * size. Each emitted batch carries both inputs, their largest batch sizes and the offset fields
 * needed to resolve the pointers.
 */
package io.siren.federate.core.task.exec.join;

import com.carrotsearch.hppc.LongObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.writer.ColumnWriterFactory;
import io.siren.federate.core.io.writer.ValueWriter;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.join.JoinTask;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

public class HashTableTap extends JoinTapBase {

    private VectorContainer batchHolder;
    private ValueWriter probeWriter;
    private ValueWriter tableWriter;
    /**
     * Maps each table key to its row count and the start of its run in tablePointers. It is
     * released and set to null in doStart's finally block.
     */
    private LongObjectScatterMap<HashEntry> hashTable;
    private final PlainIntVector tablePointers; // in memory presentation of the pointers in the hash table
    /**
     * Set by handleBatch on a stop request. probe checks it after each emit and returns.
     */
    private boolean cancelled = false;
    /**
     * Largest input batch size on each side. It serves as the padding stride for pointers and is
     * attached to every emitted batch.
     */
    private int probeMaxCollectionSize;
    private int tableMaxCollectionSize;
    private final Field probeOffsetField;
    private final Field tableOffsetField;

    public HashTableTap(final TaskContext taskExecutionContext,
                        final TapSchema tapSchema,
                        final BufferAllocator bufferAllocator,
                        final JoinTask.PipelineReport report,
                        final int probeKeyPos,
                        final int tableKeyPos,
                        final Partition probeInput,
                        final Partition tableInput) {
        super(taskExecutionContext, tapSchema, bufferAllocator, report, probeKeyPos, tableKeyPos, probeInput, tableInput);

        this.hashTable = new LongObjectScatterMap(tableInput.size());
        this.probeOffsetField = offsetField(JoinTapBase.PROBE_OFFSET_FIELD);
        this.tableOffsetField = offsetField(JoinTapBase.TABLE_OFFSET_FIELD);
        Field tablePointersField = Field.notNullable("_table_pointers", new PlainValuesType(VectorType.INT));
        tablePointers = new PlainIntVector(tablePointersField, bufferAllocator);
        // One slot per table row. buildHashTable treats tableInput.size() as the total number of
        // table rows it writes.
        tablePointers.allocateValues(tableInput.size());
    }

    @Override
    protected String name() {
        return "cartesian_product_hash_table_tap";
    }

    private static Field offsetField(String name) {
        final FieldType type = new FieldType(false, new PlainValuesType(VectorType.INT), null, null);
        return new Field(name, type, null);
    }

    /**
     * count is the number of table rows with the key, and offset is the first index of the key's
     * run in tablePointers.
     */
    private static final class HashEntry {
        int count;
        int offset;

        public String toString() {
            return String.format("count=%d offset=%d", count, offset);
        }
    }

    /**
     * Returns the largest batch size in the partition, or 0 when there are no batches or all of
     * them are empty.
     */
    private int maxCollectionSize(Partition inputs) {
        int maxCollectionSize = 0;
        for (io.siren.federate.core.io.partition.Batch input : inputs) {
            if (input.size() > maxCollectionSize) {
                maxCollectionSize = input.size();
            }
        }
        return maxCollectionSize;
    }

    private int padToMultiple(int max, int i) {
        // Rounds i up to a multiple of max: max 4 and i 10 give 12, and 8 stays 8. A max of 0,
        // when every batch is empty, leaves i as it is.
        int padding = max == 0 ? 0 : i % max;
        if (padding != 0) {
            return i + max - padding;
        } else {
            return i;
        }
    }

    /**
     * A counting sort over table keys in three passes. The first pass counts rows per key. The
     * second gives each key a running offset in map iteration order. The third writes each row's
     * padded pointer at its key's offset and advances that offset. Example: keys A, B, A give
     * counts A=2 and B=1, so if A comes first the offsets are A=0 and B=2. The third pass then
     * puts pointers 0 and 2 in slots 0 and 1, and pointer 1 in slot 2.
     */
    private void buildHashTable() {
        for (io.siren.federate.core.io.partition.Batch batch : tableInput) {
            ValueVector keys = batch.getVector(tableKeyPos);
            int nbKeys = keys.size();
            ColumnReader keyReader = ReaderFactory.create(keys);
            for (int i = 0; i < nbKeys; ++i) {
                long key = keyReader.readLong();
                // indexOf returns a negative value for a missing key. indexInsert accepts that
                // value, and ~keyIndex is the slot the key now occupies.
                int keyIndex = hashTable.indexOf(key);
                if (keyIndex < 0) {
                    hashTable.indexInsert(keyIndex, key, new HashEntry());
                    keyIndex = ~keyIndex;
                }
                hashTable.indexGet(keyIndex).count++;
            }
        }

        int offset = 0;
        for (ObjectCursor<HashEntry> cursor : hashTable.values()) {
            cursor.value.offset = offset;
            offset += cursor.value.count;
        }

        tableMaxCollectionSize = maxCollectionSize(tableInput);

        int tablePointer = 0;
        for (io.siren.federate.core.io.partition.Batch batch : tableInput) {
            ValueVector keys = batch.getVector(tableKeyPos);
            int nbKeys = keys.size();
            ColumnReader keyReader = ReaderFactory.create(keys);
            for (int i = 0; i < nbKeys; ++i) {
                long key = keyReader.readLong();
                HashEntry keyPointer = hashTable.get(key);
                tablePointers.setValue(keyPointer.offset++, 1, tablePointer++);
            }
            // Moves the pointer up to the next multiple of the largest batch size, so the next
            // batch's rows start on that boundary.
            tablePointer = padToMultiple(tableMaxCollectionSize, tablePointer);
        }

        // The writing pass left each offset count places past its run, so subtracting count
        // restores the run start that probe reads.
        for (ObjectCursor<HashEntry> cursor : hashTable.values()) {
            cursor.value.offset -= cursor.value.count;
        }
        tablePointers.setValueCount(tableInput.size());
    }

    /**
     * Streams probe rows in partition order, keeping a probe pointer padded the same way as table
     * pointers. A matching key yields count output rows, each pairing this probe pointer with one
     * table pointer from the key's run. A key absent from the table yields none. When count
     * reaches batchSize the batch is emitted and a new container started, unless a stop was
     * requested, in which case the method returns.
     */
    private void probe() {
        probeMaxCollectionSize = maxCollectionSize(probeInput);
        int probePointer = 0;
        int count = 0;
        resetBatch();
        for (io.siren.federate.core.io.partition.Batch input : probeInput) {
            ValueVector keys = input.getVector(probeKeyPos);
            int nbKeys = keys.size();
            ColumnReader keyReader = ReaderFactory.create(keys);
            int currentCursor = 0;
            for (; currentCursor < nbKeys; ++currentCursor) {
                long key = keyReader.readLong();
                HashEntry keyPointer = hashTable.get(key);
                if (keyPointer != null) {
                    for (int i = 0; i < keyPointer.count; ++i) {
                        probeWriter.writeInt(probePointer);
                        // Copies the table pointer stored at that run position, not the table
                        // row's values.
                        tableWriter.writeFromProducer(tablePointers, keyPointer.offset + i);
                        ++count;

                        if (count >= batchSize) {
                            emitBatch(count);
                            if (cancelled) {
                                return;
                            }
                            count = 0;
                            resetBatch();
                        }
                    }
                }
                // Advances for every probe row, matched or not, so the pointer keeps matching row
                // positions.
                ++probePointer;
            }
            probePointer = padToMultiple(probeMaxCollectionSize, probePointer);
        }


        // Nothing was written since the last reset, so the fresh container is closed instead of
        // being emitted.
        if (count == 0) {
            batchHolder.close();
        } else {
            emitBatch(count);
        }
    }

    /**
     * Sets the value count on every vector, including the two offset vectors resetBatch added. It
     * then attaches the inputs, maximum sizes and offset fields to the batch. The container is
     * closed once emit returns.
     */
    private void emitBatch(int count) {
        try {
            for (int i = 0; i < batchHolder.getSchema().size(); ++i) {
                batchHolder.getVector(i).setValueCount(count);
            }
            batchHolder.updateRowCount();
            Batch batch = new BatchImpl(batchHolder);
            batch.put(CartesianConfigKeys.PROBE_INPUT, probeInput);
            batch.put(CartesianConfigKeys.PROBE_MAX_COLLECTION_SIZE, probeMaxCollectionSize);
            batch.put(CartesianConfigKeys.PROBE_OFFSET_FIELD, probeOffsetField);

            batch.put(CartesianConfigKeys.HASH_TABLE_INPUT, tableInput);
            batch.put(CartesianConfigKeys.HASH_TABLE_MAX_COLLECTION_SIZE, tableMaxCollectionSize);
            batch.put(CartesianConfigKeys.HASH_TABLE_OFFSET_FIELD, tableOffsetField);
            emit(batch);
        } finally {
            batchHolder.close();
        }
    }

    private void resetBatch() {
        this.batchHolder = new VectorContainer(allocator, outputSchema, this.batchSize);
        // Adds the probe and table offset columns to the container, or reuses them if already
        // present. The pointer pairs are written there.
        ValueVector probeVector = batchHolder.getOrAddVector(probeOffsetField);
        probeWriter = ColumnWriterFactory.create(probeVector);

        ValueVector tableVector = batchHolder.getOrAddVector(tableOffsetField);
        tableWriter = ColumnWriterFactory.create(tableVector);
    }

    @Override
    protected void doStart() {
        try {
            report.startBuild();
            buildHashTable();
            report.endBuild();
            report.startProbe();
            probe();
            report.endProbe();
        } catch (Throwable t) {
            if (batchHolder != null) {
                batchHolder.close();
            }
            if (t instanceof CancelledJobException) {
                throw (CancelledJobException) t;
            } else {
                throw new PipelineException(t);
            }
        } finally {
            // Runs after success, failure or cancellation, releasing the hash table and pointer
            // vector once probing is over.
            hashTable.release();
            hashTable = null;
            tablePointers.close();
        }
    }

    /**
     * Unlike CartesianProductTap, this leaves the container open; emitBatch closes it after emit
     * returns.
     */
    @Override
    protected void handleBatch(Batch batch) {
        //TODO - do failing downstreams mean we get exceptions thrown back?
        if (taskContext.isStopRequested()) {
            cancelled = true;
        } else if (batchHolder.getRowCount() != 0) {
            this.downstream.accept(batch);
        }
    }
}
