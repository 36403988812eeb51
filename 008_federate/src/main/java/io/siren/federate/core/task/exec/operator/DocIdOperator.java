/*
 * Copies the _doc_id of each row's probe-side document into the batch's _doc_id column, then
 * forwards the batch. The probe partition, its sub-batch size and the probe offset field come from
 * batch attributes. Each row's probe offset is split into a sub-batch number and a row within that
 * sub-batch, and the _doc_id value found there is written.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.writer.ColumnWriterFactory;
import io.siren.federate.core.io.writer.ValueWriter;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.tuple.upload.SchemaFields;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * An operator that takes a {@link Batch} as input and returns the same {@link Batch} with the _doc_id column updated
 */
public class DocIdOperator
        extends AbstractBatchOperator {

    /**
     * Reused for every row, so reading offsets allocates nothing per row.
     */
    private final UInt4Holder offsetHolder = new UInt4Holder();

    public DocIdOperator() {
    }

    @Override
    protected String name() {
        return "doc_id_operator";
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        Schema schema = container.getSchema();
        // Data input
        Partition probeInput = batch.get("tap.cartesian.probe.input", Partition.class);
        int probeMaxCollectionSize = batch.get("tap.cartesian.probe.max_collection_size", Integer.class);
        Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field", Field.class);
        // _doc_id is looked up separately in the probe input and in the batch, since its column
        // index may differ between the two.
        int inputDocColumnIndex = SchemaFields.fieldIndex(probeInput.getFields(), "_doc_id");
        int docColumnIndex = SchemaFields.fieldIndex(schema, "_doc_id");
        // Create column readers / writers
        ColumnReader probeOffsetVector = ReaderFactory.create(container.getVector(probeOffsetField));
        ValueWriter docVector = ColumnWriterFactory.create(container.getVector(docColumnIndex));

        // Write the doc_id from the probe input
        for (int i = 0; i < container.getRowCount(); i++) {
            // Takes no row index, so the loop relies on exactly one call per row to keep the
            // offsets aligned with i.
            probeOffsetVector.loadUInt4(offsetHolder);
            // With a sub-batch size of 500, offset 1203 reads sub-batch 2 and row 203 of that
            // sub-batch.
            ValueVector docs = probeInput.getBatch(offsetHolder.value / probeMaxCollectionSize).getVector(inputDocColumnIndex);
            docVector.writeFromProducer(docs, offsetHolder.value % probeMaxCollectionSize);
        }

        forward(batch);
    }
}
