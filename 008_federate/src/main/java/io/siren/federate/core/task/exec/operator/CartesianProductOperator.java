/*
 * Fills the table-side columns of a batch from a partitioned hash-table input, using a per-row
 * pointer held in a table offset column. Its settings (input partition, sub-batch size and both
 * offset fields) come from batch attributes under string keys. The offset column is removed and
 * closed. Every other schema column is written row by row from the referenced table row, except
 * the probe offset column and internal fields. Then the batch is forwarded.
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
import io.siren.federate.core.planner.elasticsearch.IndexTable;

import java.util.Objects;

import org.apache.arrow.vector.types.pojo.Field;

public class CartesianProductOperator
        extends AbstractBatchOperator {

    @Override
    protected String name() {
        return "cartesian_product_operator";
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        Schema schema = container.getSchema();
        // Data input
        Partition tableInput = batch.get("tap.cartesian.hash_table.input", Partition.class);
        // Unboxed to int; it is the number of rows per sub-batch of the table input and is used to
        // split each pointer.
        int tableMaxCollectionSize = batch.get("tap.cartesian.hash_table.max_collection_size", Integer.class);
        // Offsets
        Field tableOffsetField = batch.get("tap.cartesian.hash_table.offset_field", Field.class);
        Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field", Field.class);

        // Remove the table offset column from the row set
        // Fill each table column from the rows pointed to by the table offsets
        try (ValueVector tableOffsetVector = container.removeVector(tableOffsetField)) {
            ColumnReader tableOffsetVectorReader = ReaderFactory.create(tableOffsetVector);
            for (Field field : schema) {
                // The probe offset column and internal index fields have no table counterpart and
                // are left untouched.
                if (!Objects.equals(field, probeOffsetField) && !IndexTable.isInternalField(field.getName())) {
                    // Columns are matched by name, because their position in the table input can
                    // differ from their position in this batch.
                    int columnIndex = SchemaFields.fieldIndex(tableInput.getFields(), field.getName());
                    ValueWriter columnWriter = ColumnWriterFactory.create(container.getVector(field));
                    for (int i = 0; i < container.getRowCount(); i++) {
                        // Offsets are read by row index, so each row i gets the table row its own
                        // pointer names.
                        int pointer = tableOffsetVectorReader.readIntAt(i);
                        // Pointer / size picks the sub-batch and pointer % size picks the row
                        // within it: with size 1000, pointer 2503 reads row 503 of sub-batch 2.
                        ValueVector column = tableInput.getBatch(pointer / tableMaxCollectionSize).getVector(columnIndex);
                        columnWriter.writeFromProducer(column, pointer % tableMaxCollectionSize);
                    }
                    // Commits the writes for this column before the next column is filled.
                    columnWriter.finish();
                }
            }
        }
        forward(batch);
    }
}
