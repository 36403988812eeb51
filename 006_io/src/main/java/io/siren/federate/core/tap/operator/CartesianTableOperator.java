/*
 * Copies the hash-table side of a cartesian product into the current batch. For each output row, a
 * table offset names an input batch and a row within it, and each schema column other than the
 * probe offset and reserved columns is filled from that row. The input batches, their maximum size
 * and both offset fields are read from the batch context. The table offset vector is taken out of
 * the container and closed once every column is written, so the emitted batch no longer carries
 * it.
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
import io.siren.federate.core.planner.schema.Table;

import java.util.Objects;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * Cartesian product table loader
 *
 */
public class CartesianTableOperator extends BatchOperator {

    @Override
    public void flush() {
        VectorContainer container = batch.getContainer();
        BatchSchema schema = container.getSchema();
        Batches tableInput = batch.get("tap.cartesian.hash_table.input", Batches.class);
        int tableMaxCollectionSize = batch.get("tap.cartesian.hash_table.max_collection_size", Integer.class);
        Field tableOffsetField = batch.get("tap.cartesian.hash_table.offset_field", Field.class);
        Field probeOffsetField = batch.get("tap.cartesian.probe.offset_field", Field.class);

        // Remove the table offset vector from the container and read the table pointers from it
        try (BaseVector tableOffsetVector = container.removeVector(tableOffsetField)) {
            FieldReader tableOffsetVectorReader = ReaderFactory.create(tableOffsetVector);

            for (Field field : schema) {
                // These columns are not looked up in the table input and are left untouched.
                if (Objects.equals(field, probeOffsetField) || Table.isReserved(field.getName())) {
                    continue;
                }

                // The lookup is by name, so the table input must have a column named like each
                // filled output field.
                int columnIndex = FieldLookup.indexOf(tableInput.getFieldNames(), field.getName());
                FieldWriter columnWriter = WriterFactory.createBulk(container.getVector(field));

                for (int i = 0; i < container.getRowCount(); i++) {
                    // Same packing as the probe side: with a maximum size of 512, pointer 1030
                    // reads row 6 of input batch 2.
                    int pointer = tableOffsetVectorReader.readIntAt(i);
                    BaseVector column = tableInput.getBatch(pointer / tableMaxCollectionSize).getColumn(columnIndex);
                    columnWriter.write(column, pointer % tableMaxCollectionSize);
                }

                // The bulk writer is finished once per column, after all rows for that column have
                // been written.
                columnWriter.finish();
            }
        }

        // Emit the vector to the next step
        emit(batch);
    }
}
