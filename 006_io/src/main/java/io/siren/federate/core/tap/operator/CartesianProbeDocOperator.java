/*
 * Fills the _doc_id column of the current batch by following, for each row, a packed offset into
 * the probe-side input batches of a cartesian product. The probe input, the maximum rows per input
 * batch and the probe offset field are read from the batch context, so an earlier step must have
 * stored them under these keys before flush runs. Once the column is written, the same batch is
 * emitted downstream.
 */
package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.batch.input.Batches;
import io.siren.federate.core.io.batch.lookup.FieldLookup;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.reader.FieldReader;
import io.siren.federate.core.io.reader.ReaderFactory;
import io.siren.federate.core.io.writer.FieldWriter;
import io.siren.federate.core.io.writer.WriterFactory;
import io.siren.federate.core.io.vector.BaseVector;

import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Fills the _doc_id column from the cartesian product probe input
 *
 */
public class CartesianProbeDocOperator extends BatchOperator {

  /**
   * Reused for every row, so the loop allocates no holder per read.
   */
  private final UInt4Holder docHolder = new UInt4Holder();

  @Override
  public void flush() {
    VectorContainer container = batch.getContainer();
    BatchSchema schema = container.getSchema();
    Batches probeInput = batch.get("tap.cartesian.probe.input", Batches.class);
    int probeMaxCollectionSize = batch.get("tap.cartesian.probe.max_collection_size", Integer.class);
    Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field", Field.class);

    int inputDocColumnIndex = FieldLookup.indexOf(probeInput.getFieldNames(), "_doc_id");
    int docColumnIndex = FieldLookup.indexOf(schema, "_doc_id");

    FieldReader probeOffsetVector = ReaderFactory.create(container.getVector(probeOffsetField));
    FieldWriter docVector = WriterFactory.create(container.getVector(docColumnIndex));

    for (int i = 0; i < container.getRowCount(); i++) {
      probeOffsetVector.read(docHolder);
      // The offset packs a batch index and a row within that batch: with a maximum collection size
      // of 1000, offset 2503 reads row 503 of input batch 2.
      BaseVector docs = probeInput.getBatch(docHolder.value / probeMaxCollectionSize).getColumn(inputDocColumnIndex);
      docVector.write(docs, docHolder.value % probeMaxCollectionSize);
    }

    // Emit the batch to the next step
    emit(batch);
  }
}
