/*
 * Joins two sets of input batches on a long key and emits pairs of row pointers instead of copied
 * values. start first builds a hash table over the table input that maps each key to a count and
 * an offset into tablePointers, a vector listing table row pointers grouped by key. It then reads
 * every probe row and, for each match, writes the probe row pointer and the table row pointer into
 * two int columns. Pointers run in sequence and are rounded up at each batch boundary to a
 * multiple of that input's largest collection size. The hash table and the pointer vector are
 * freed when start ends.
 */
package io.siren.federate.core.tap.scan;

import com.carrotsearch.hppc.LongObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import io.siren.federate.core.action.exception.TaskCancelledException;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.stats.report.Report;
import io.siren.federate.core.io.transport.batch.Batches;
import io.siren.federate.core.io.transport.batch.InputBatch;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.IntFieldType;
import io.siren.federate.core.io.vector.RequiredIntVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.PipelineException;
import io.siren.federate.core.tap.fields.TapFieldSet;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

public class CartesianHashJoin extends AbstractCartesianTap {

    private VectorContainer outputRoot;
    /**
     * The largest collection size among probe batches, set in probe and used to round pointers at
     * batch boundaries; tableMaxCollectionSize does the same for the table input.
     */
    private int probeMaxCollectionSize;
    private int tableMaxCollectionSize;
    private final Field probeOffsetField;
    private final Field tableOffsetField;
    private FieldWriter probeOffsetWriter;
    private FieldWriter tableOffsetWriter;
    private final NullableUInt8Holder keyHolder = new NullableUInt8Holder();
    private LongObjectScatterMap<KeyPointer> hashTable;
    /**
     * Holds table row pointers so that each key's rows occupy [offset, offset + count) of its
     * KeyPointer; allocated for the table input's total size.
     */
    private final RequiredIntVector tablePointers;
    private boolean cancelled = false;

    public CartesianHashJoin(TaskExecutionContext context, TapFieldSet schema, BufferAllocator allocator,
                             Report report,
                             int probeKeyPos, int tableKeyPos,
                             Batches probeInput, Batches tableInput) {
        super(context, schema, allocator, report, probeKeyPos, tableKeyPos, probeInput, tableInput);
        this.hashTable = new LongObjectScatterMap<>(tableInput.getTotalSize());
        this.probeOffsetField = createOffsetField(PROBE_OFFSET_FIELD);
        this.tableOffsetField = createOffsetField(TABLE_OFFSET_FIELD);

        this.tablePointers = new RequiredIntVector(
                new Field(
                        "_table_pointers",
                        new FieldType(false, Types.MinorType.UINT4.getType(), null),
                        null
                ),
                allocator
        );
        this.tablePointers.allocate(tableInput.getTotalSize());
    }

    private static Field createOffsetField(String name) {
        FieldType type = new FieldType(false, new IntFieldType(VectorType.INT), null, null);
        return new Field(name, type, null);
    }

    private int maxCollectionSize(Batches inputs) {
        // Stays 0 for an input with no batches, and alignTo then leaves pointers unchanged.
        int maxCollectionSize = 0;
        for (InputBatch input : inputs) {
            if (input.getCollectionSize() > maxCollectionSize) {
                maxCollectionSize = input.getCollectionSize();
            }
        }
        return maxCollectionSize;
    }

    /**
     * Rounds i up to a multiple of max: alignTo(4, 5) is 8 and alignTo(4, 8) stays 8. A max of 0,
     * when every batch is empty, leaves i as it is.
     */
    private int alignTo(int max, int i) {
        int padding = max == 0 ? 0 : i % max;
        if (padding != 0) {
            return i + max - padding;
        }
        return i;
    }

    /**
     * Works as a counting sort in three passes: count the rows per key, turn the counts into start
     * offsets, then place each row's pointer in its key's range.
     */
    private void buildHashTable() {
        // Count values
        for (InputBatch batch : tableInput) {
            BaseVector keys = batch.getVector(tableKeyPos);
            BaseVector.VectorIterator valueIterator = keys.valueIterator();
            while (valueIterator.hasNext()) {
                NullableUInt8Holder holder = valueIterator.next();
                assert holder.isSet == 1;
                long key = holder.value;
                int keyIndex = hashTable.indexOf(key);
                if (keyIndex < 0) {
                    hashTable.indexInsert(keyIndex, key, new KeyPointer());
                    // For an absent key indexOf returns minus the slot minus one, so this recovers
                    // the slot that indexInsert just filled.
                    keyIndex = -keyIndex - 1;
                }
                hashTable.indexGet(keyIndex).count++;
            }
        }
        // Compute offsets
        int offset = 0;
        for (ObjectCursor<KeyPointer> cursor : hashTable.values()) {
            cursor.value.offset = offset;
            offset += cursor.value.count;
        }
        tableMaxCollectionSize = maxCollectionSize(tableInput);
        int tablePointer = 0;
        for (InputBatch batch : tableInput) {
            BaseVector keys = batch.getVector(tableKeyPos);
            BaseVector.VectorIterator valueIterator = keys.valueIterator();
            while (valueIterator.hasNext()) {
                NullableUInt8Holder holder = valueIterator.next();
                assert holder.isSet == 1;
                long key = holder.value;
                KeyPointer keyPointer = hashTable.get(key);
                // The key has already been read from the holder, so the holder is reused to carry
                // this row's pointer into tablePointers.
                holder.value = tablePointer++;
                // offset++ moves the key's write position on, so equal keys fill consecutive
                // slots: b writes at 2, 3 and 4.
                tablePointers.write(keyPointer.offset++, holder);
            }
            // With a largest size of 4, a first batch of 3 rows uses pointers 0 to 2, and the next
            // batch starts at 4.
            tablePointer = alignTo(tableMaxCollectionSize, tablePointer);
        }
        // Restore offsets
        for (ObjectCursor<KeyPointer> cursor : hashTable.values()) {
            // The fill pass left each offset count slots past its start, so this restores it: b
            // goes from 2 to 5 and back to 2.
            cursor.value.offset -= cursor.value.count;
        }
        tablePointers.setValueCount(tableInput.getTotalSize());
    }

    private void probe() throws IOException {
        probeMaxCollectionSize = maxCollectionSize(probeInput);
        int probePointer = 0;
        int count = 0;
        resetBatch();
        for (InputBatch input : probeInput) {
            BaseVector keys = input.getVector(probeKeyPos);
            for (int currentCursor = 0; currentCursor < keys.getValueCount(); currentCursor++) {
                keys.get(currentCursor, keyHolder);
                assert keyHolder.isSet == 1;
                long key = keyHolder.value;
                KeyPointer keyPointer = hashTable.get(key);
                if (keyPointer != null) {
                    for (int i = 0; i < keyPointer.count; i++) {
                        // Writes one output row per table match: the probe row's pointer paired
                        // with a table pointer taken from this key's range.
                        probeOffsetWriter.writeInt(probePointer);
                        tableOffsetWriter.write(tablePointers, keyPointer.offset + i);
                        count++;
                        // Hands a full container on and starts a fresh one, with the count
                        // restarting at 0.
                        if (count >= batchSize) {
                            emit(count);
                            if (cancelled) {
                                // consume has already closed the container, so no new one is made.
                                return;
                            }
                            count = 0;
                            resetBatch();
                        }
                    }
                }
                // Advances for every probe row, matched or not, so the pointer stays tied to the
                // row's position.
                probePointer++;
            }
            probePointer = alignTo(probeMaxCollectionSize, probePointer);
        }
        // Nothing has been written since the last emit, either because nothing matched or because
        // the last emit came exactly at batchSize, so the empty container is closed rather than
        // sent.
        if (count == 0) {
            outputRoot.close();
        }
        else {
            emit(count);
        }
    }

    private void emit(int count) {
        try {
            for (int i = 0; i < outputRoot.getSchema().getFieldCount(); i++) {
                outputRoot.getVector(i).setValueCount(count);
            }
            outputRoot.updateRowCount();
            BatchContext batch = new Batch(outputRoot);
            // The batch also carries both inputs, their largest collection sizes and the two
            // offset fields, which are the values that define how the pointers were laid out.
            batch.put(ConfigKeys.PROBE_INPUT, probeInput);
            batch.put(ConfigKeys.PROBE_MAX_COLLECTION_SIZE, probeMaxCollectionSize);
            batch.put(ConfigKeys.PROBE_OFFSET_FIELD, probeOffsetField);
            batch.put(ConfigKeys.HASH_TABLE_INPUT, tableInput);
            batch.put(ConfigKeys.HASH_TABLE_MAX_COLLECTION_SIZE, tableMaxCollectionSize);
            batch.put(ConfigKeys.HASH_TABLE_OFFSET_FIELD, tableOffsetField);
            consume(batch);
        }
        finally {
            // The container is closed after consume returns or throws.
            outputRoot.close();
        }
    }

    private void resetBatch() {
        outputRoot = new VectorContainer(allocator, outputSchema, batchSize);
        BaseVector probeVector = outputRoot.getOrCreateVector(probeOffsetField);
        probeOffsetWriter = WriterFactory.create(probeVector);
        BaseVector tableVector = outputRoot.getOrCreateVector(tableOffsetField);
        tableOffsetWriter = WriterFactory.create(tableVector);
    }

    @Override
    public void start() {
        try {
            report.startBuild();
            buildHashTable();
            report.endBuild();
            report.startProbe();
            probe();
            report.endProbe();
        }
        catch(Throwable t) {
            if (outputRoot != null) {
                outputRoot.close();
            }
            // Cancellation is rethrown as it is, and any other failure is wrapped in
            // PipelineException, in both cases after the open container is closed.
            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }
            throw new PipelineException(t);
        } finally {
            // Runs on every exit, which makes start single use because hashTable is null
            // afterwards.
            hashTable.release();
            hashTable = null;
            tablePointers.close();
        }
    }

    @Override
    public void consume(BatchContext batch) {
        // On cancellation the container is closed and the flag stops probe; an empty container is
        // closed instead of sent.
        if (taskContext.isCancelled()) {
            cancelled = true;
            outputRoot.close();
        }
        else if (outputRoot.getRowCount() != 0) {
            downstream.accept(batch);
        } else {
            outputRoot.close();
        }
    }

    /**
     * count is how many table rows carry the key, and offset is where those rows begin in
     * tablePointers.
     */
    private static final class KeyPointer {
        int count;
        int offset;

        @Override
        public String toString() {
            return String.format("count=%d offset=%d", count, offset);
        }
    }
}
