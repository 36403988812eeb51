/*
 * Implements a hash semi-join on long keys. The build phase loads every key of the table partition
 * into a LongScatterSet; the probe phase then scans the probe partition in order and, for each
 * probe row whose key is in the set, writes that row's global offset into an INT column. Offsets
 * are batched up to batchSize, and each emitted batch carries the probe and table partitions, the
 * largest probe batch size and the offset field, so downstream can map an offset back to a probe
 * row. doStart runs build then probe, timing each phase in the PipelineReport, and releases the
 * key set afterwards.
 */
package io.siren.federate.core.task.exec.join;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.writer.ColumnWriterFactory;
import io.siren.federate.core.io.writer.ValueWriter;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.exec.Batch;
import io.siren.federate.core.task.exec.BatchImpl;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.join.JoinTask.PipelineReport;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * A tap building a hash table for a join operation.
 */
public class HashTableTap2 extends JoinTapBase {

    /**
     * Non-nullable INT column holding probe row offsets, added to each output container through
     * getOrAddVector.
     */
    private final Field probeOffsetField;

    private ValueWriter probeOffsetWriter;

    private LongScatterSet keySet;

    private VectorContainer recordBatch;

    private int maxCollectionSize;

    private boolean stopped = false;

    public HashTableTap2(TaskContext taskContext, TapSchema outputSchema, BufferAllocator allocator, 
            PipelineReport report,
            int probeKeyPos, 
            int tableKeyPos, 
            Partition probeInput, 
            Partition tableInput) {
        super(taskContext, outputSchema, allocator, report, probeKeyPos, tableKeyPos, probeInput, tableInput);
        this.keySet = new LongScatterSet(this.tableInput.size());
        this.probeOffsetField = createOffsetField();         
    }

    @Override
    protected String name() {
        return "hash_table_tap";
    }
    
    private static Field createOffsetField() {
        FieldType ft = new FieldType(false, new PlainValuesType(VectorType.INT), null, null);
        return new Field("_probe_offset_field", ft, null);                
    }

    private void buildHashTable() {        
        long key;
        for (io.siren.federate.core.io.partition.Batch batch : tableInput) {
            ValueVector keys = batch.getVector(tableKeyPos);
            int nbKeys = keys.size();
            ColumnReader keyReader = ReaderFactory.create(keys);            
            for (int i= 0; i < nbKeys; i++) {
                key = keyReader.readLong();
                // indexOf returns a negative slot when the key is absent, and indexInsert reuses
                // that slot, so each distinct key is stored once after a single lookup and
                // duplicate keys are ignored.
                int keyIndex = keySet.indexOf(key);
                if (keyIndex < 0) {
                    keySet.indexInsert(keyIndex, key);
                }
            }            
        }
    }

    private void probeTable() {
        // A first pass over the probe partition finds the largest batch, which fixes the stride
        // used to pad offsets below.
        this.maxCollectionSize = 0;
        for (io.siren.federate.core.io.partition.Batch input: probeInput) {
            if (input.size() > maxCollectionSize) {
                maxCollectionSize = input.size();
            }
        }        
        int pointer = 0;
        int count = 0;
        newBatch();
        for (io.siren.federate.core.io.partition.Batch input: probeInput) {
            ValueVector keys = input.getVector(probeKeyPos);
            int nbKeys = keys.size();
            int currentCursor = 0;
            ColumnReader keyReader = ReaderFactory.create(keys);
            while (currentCursor < nbKeys) {
                long key = keyReader.readLong();
                if (keySet.contains(key)) {
                    // pointer is the row's global offset across all probe batches, not its
                    // position in the output batch.
                    probeOffsetWriter.writeInt(pointer);
                    count++;
                    // Output batches hold at most batchSize offsets; flushBatch has already closed
                    // the container, so returning on stop leaves nothing open.
                    if (count >= batchSize) {
                        flushBatch(count);
                        if (stopped) {
                            return;
                        }
                        count = 0;
                        newBatch();
                    }
                }
                pointer++;
                currentCursor++;
            }
            // Rounds pointer up to the next multiple of maxCollectionSize, so offsets of batch k
            // start at k * maxCollectionSize. Example: with maxCollectionSize 100 and batches of
            // 100, 60 and 100 rows, offsets run 0-99, 100-159 and then 200-299, because 160 is
            // padded by 40 to 200. offset / 100 then gives the batch index and offset % 100 the
            // row within it. The zero check avoids a division by zero when every probe batch is
            // empty.
            int padding = maxCollectionSize == 0 ? 0 : pointer % maxCollectionSize;
            if (padding != 0) {
                pointer += (maxCollectionSize - padding);
            }
        }
        // if there's nothing to flush, don't bother sending a new batch downstream
        if (count == 0) {
            // Nothing was written since the last flush, so the empty container is only closed.
            recordBatch.close();
        } else {
            flushBatch(count);
        }
    }
    
    private void flushBatch(int count) {
        try {
            // Every vector in the container gets the same count so the rows line up.
            for (int i = 0; i < recordBatch.getSchema().size(); i++) {
                recordBatch.getVector(i).setValueCount(count);
            }
            recordBatch.updateRowCount();
            Batch batch = new BatchImpl(recordBatch);
            // Downstream reads these entries to resolve each offset against the probe rows and the
            // table input.
            batch.put("tap.cartesian.probe.input", probeInput);
            batch.put("tap.cartesian.probe.max_collection_size", maxCollectionSize);
            batch.put("tap.cartesian.probe.offset_field", probeOffsetField);
            batch.put("tap.cartesian.hash_table.input", tableInput);
            emit(batch);
        } finally {
            // The container is closed here in every case, including when emit throws, because
            // handleBatch does not close it.
            recordBatch.close();
        }
    }

    private void newBatch() {
        recordBatch = new VectorContainer(allocator, outputSchema, batchSize);        
        ValueVector vector = recordBatch.getOrAddVector(probeOffsetField);
        probeOffsetWriter = ColumnWriterFactory.create(vector);        
    }  
    
    @Override
    protected void doStart() {
        try {
          report.startBuild();
          buildHashTable();
          report.endBuild();
          report.startProbe();
          probeTable();
          report.endProbe();
        } catch (Throwable t) {
            if (recordBatch != null) {
                recordBatch.close();
            }
            if (t instanceof CancelledJobException) {
                throw (CancelledJobException) t;
            } else {
                throw new PipelineException(t);
            }
        } finally {
            // Runs on success and failure alike; with keySet set to null, a second doStart would
            // fail at the latest on this release call.
            keySet.release();
            keySet = null;
        }        
    }

    @Override
    protected void handleBatch(Batch batch) {
        // On stop, sets the flag that probeTable checks after each flush, so it returns without
        // reading further probe rows.
        if (taskContext.isStopRequested()) {
            stopped = true;
        } else {
            if (recordBatch.getRowCount() != 0) {
                downstream.accept(batch);
            }
        }
    }
    
    
}
