/*
 * Builds a set of the distinct long keys in the table input, then streams the probe input and, for
 * each probe row whose key is in that set, writes that row's encoded position as an int into an
 * offset column. Positions are grouped into output batches of batchSize rows. Each batch carries
 * the probe and table inputs, the slot size and the offset field in its context, so later
 * operators can map positions back to probe rows. start can run only once, because it releases the
 * key set at the end. push detects cancellation and sets finished, which stops the probe loop.
 */
package io.siren.federate.core.tap.scan;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.action.exception.TaskCancelledException2;
import io.siren.federate.core.execution.TaskExecutionContext;
import io.siren.federate.core.execution.pipeline.Batch;
import io.siren.federate.core.pipeline.BatchContext;
import io.siren.federate.core.pipeline.PipelineException;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.execution.profile.report.Report;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;
import io.siren.federate.core.io.stream.batch.Batches;
import io.siren.federate.core.io.stream.batch.InputBatch;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.IntFieldType;
import io.siren.federate.core.io.vector.VectorType;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

public class CartesianProbeScan extends AbstractCartesianTap {

  /**
   * Reused for every probe-key read, so the probe loop allocates no holder per row.
   */
  private final NullableUInt8Holder valueHolder = new NullableUInt8Holder();

  /**
   * Distinct keys of the table input, presized to the table row count; start releases it and sets
   * it to null whether it succeeds or fails.
   */
  private LongScatterSet keySet;

  /**
   * Non-nullable int field that receives the encoded probe positions; each batch's context also
   * carries it so later operators can find the column.
   */
  private final Field probeOffsetField;

  private VectorContainer batchBuilder;

  /**
   * Offset of each value collection in the final output
   */
  private FieldWriter keyWriter;

  /**
   * Row count of the largest probe batch, used as the width of one slot in the position encoding.
   */
  private int maxCollectionSize;

  /**
   * Flag raised to indicate that the scan operator has been cancelled
   */
  private boolean finished = false;

  public CartesianProbeScan(
      TaskExecutionContext taskExecutionContext,
      TapFieldSet tapSchema,
      BufferAllocator allocator,
      Report report,
      int probeKeyPos,
      int tableKeyPos,
      Batches probeInput,
      Batches tableInput)
  {
    super(taskExecutionContext, tapSchema, allocator, report, probeKeyPos,
        tableKeyPos, probeInput, tableInput);
    this.keySet = new LongScatterSet(tableInput.getRowCount());
    this.probeOffsetField = createProbeOffsetField();
  }

  private static Field createProbeOffsetField() {
    FieldType fieldType = new FieldType(false, new IntFieldType(VectorType.INT), null, null);
    return new Field("_probe_offset_field", fieldType, null);
  }

  @Override
  public void start() {
    try {
      this.report.start();
      buildKeySet();
      this.report.endBuild();

      this.report.startProbe();
      probeTable();
      this.report.finish();

    } catch (Throwable t) {
      if (batchBuilder != null) {
        batchBuilder.close();
      }
      if (t instanceof TaskCancelledException2) {
        throw (TaskCancelledException2) t;
      }
      throw new PipelineException(t);
    }
    finally {
      this.keySet.release();
      this.keySet = null;
    }
  }

  /**
   * Adds each table row's key; a negative indexOf result marks an absent key and is handed to
   * indexInsert, so duplicate keys are stored once. Null keys are excluded only by assertion.
   */
  private void buildKeySet() {
    for (InputBatch batch : this.tableInput) {
      BaseVector tableKeyVector = batch.getVector(this.tableKeyPos);
      BaseVector.VectorIterator valueIterator = tableKeyVector.iterator();
      while (valueIterator.hasNext()) {
        NullableUInt8Holder holder = valueIterator.next();
        assert holder.isSet == 1;
        long key = holder.value;
        int keyIndex = keySet.indexOf(key);
        if (keyIndex < 0) {
          keySet.indexInsert(keyIndex, key);
        }
      }
    }
  }

  private void probeTable() throws IOException {
    // The first pass over the probe input only finds the largest batch size; the second pass does
    // the matching.
    this.maxCollectionSize = 0;
    for (InputBatch input : this.probeInput) {
      if (input.getRowCount() > this.maxCollectionSize) {
        this.maxCollectionSize = input.getRowCount();
      }
    }

    int pointer = 0;
    int count = 0;
    resetBatchBuilder();

    for (InputBatch input : this.probeInput) {

      BaseVector keyVector = input.getVector(this.probeKeyPos);
      for (int currentCursor = 0; currentCursor < keyVector.size(); currentCursor++) {
        keyVector.read(currentCursor, valueHolder);
        assert valueHolder.isSet == 1;
        long key = valueHolder.value;
        // Only matching rows produce output, but every row advances pointer, so each position
        // stays tied to its probe row.
        if (keySet.contains(key)) {
          this.keyWriter.writeInt(pointer);
          count += 1;
          // A full batch is emitted at once; if push saw a cancellation, finished is set and
          // probing stops without allocating a new builder.
          if (count >= this.batchSize) {
            emitBatch(count);
            if (finished) {
              return;
            }
            count = 0;
            resetBatchBuilder();
          }
        }
        pointer += 1;
      }
      // adjust pointer to the next slot
      int padding = this.maxCollectionSize == 0 ? 0 : (pointer % this.maxCollectionSize);
      if (padding != 0) {
        pointer += (this.maxCollectionSize - padding);
      }
    }

    // The last partial batch is emitted only if it holds rows; otherwise its vectors are just
    // closed.
    if (count == 0) {
      this.batchBuilder.close();
    }
    else {
      emitBatch(count);
    }
  }

  /**
   * Sets the value count of every output vector to count before wrapping, then attaches the probe
   * input, slot size, offset field and table input under fixed keys; the finally block closes the
   * builder whether or not push succeeds.
   */
  private void emitBatch(int count) {
    try {
      for (int i = 0; i < batchBuilder.getSchema().getFieldCount(); i++) {
        batchBuilder.getVector(i).setValueCount(count);
      }
      batchBuilder.updateRowCount();

      BatchContext batch = new Batch(batchBuilder);
      batch.put("tap.cartesian.probe.input", this.probeInput);
      batch.put("tap.cartesian.probe.max_collection_size", this.maxCollectionSize);
      batch.put("tap.cartesian.probe.offset_field", this.probeOffsetField);
      batch.put("tap.cartesian.hash_table.input", this.tableInput);
      push(batch);
    }
    finally {
      batchBuilder.close();
    }
  }

  /**
   * Allocates vectors for batchSize rows and points keyWriter at the offset column; this must run
   * after each emit, since emitBatch closes the previous builder.
   */
  private void resetBatchBuilder() {
    this.batchBuilder = new VectorContainer(allocator, outputSchema, batchSize);
    BaseVector vector = this.batchBuilder.getOrCreateVector(probeOffsetField);
    this.keyWriter = WriterFactory.create(vector);
  }

  @Override
  public void push(BatchContext batch) {
    if (taskContext.isCancelled()) {
      finished = true;
      batchBuilder.close();
    }
    else if (batchBuilder.getRowCount() != 0) {
      downstream.accept(batch);
    }
    else {
      batchBuilder.close();
    }
  }

}
