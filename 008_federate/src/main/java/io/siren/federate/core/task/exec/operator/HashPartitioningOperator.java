package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.writer.UnsafeUInt2Writer;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.util.NumericUtils2;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * A simple operator that creates a partition column from a key column in the {@link Batch}. The partition field is
 * computed by applying modulo operator on the key column. The field name is "_hash_partition_of_" + the name of the
 * column on which the operation is applied.
 */
public class HashPartitioningOperator
        extends AbstractBatchOperator {

    private static final String PREFIX = "_hash_partition_of_";
    private final Field keyField;
    private final int nodeCount;
    private final Field hashField;

    public HashPartitioningOperator(Field keyField, int nbNodes) {
        // Short are used as partition offset, we cannot exceed Short.MAX_VALUE
        if (nbNodes > Short.MAX_VALUE) {
            throw new IllegalArgumentException(String.format("Unsupported number of nodes: %s - Maximum supported: %s", nbNodes, Short.MAX_VALUE));
        }
        this.keyField = keyField;
        this.nodeCount = nbNodes;
        this.hashField = createHashField(keyField);
    }

    @Override
    protected String name() {
        return "hash_partitioning_operator";
    }

    /**
     * Public so the exchange operator can derive the same field. Nullable keys are rejected
     * because every row needs a partition.
     */
    public static Field createHashField(Field key) {
        if (key.isNullable()) {
            String msg = String
                    .format("field [name=%s, arrow type=%s, nullable=%s] is used for partitioning, it cannot be nullable.", key.getName(),
                            key.getFieldType().getType(), key.isNullable());
            throw new IllegalArgumentException(msg);
        }
        FieldType type = new FieldType(false, new PlainValuesType(VectorType.SHORT), null, null);
        // For example, key "id" gives "_hash_partition_of_id"; the field is non-nullable SHORT.
        return new Field(PREFIX + key.getName(), type, null);
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        ShortVector partitionColumn = (ShortVector) container.getOrAddVector(hashField);
        ValueVector keyColumn = container.getOrAddVector(keyField);
        UnsafeUInt2Writer writer = new UnsafeUInt2Writer(partitionColumn);
        ColumnReader columnReader = ReaderFactory.create(keyColumn);
        // Keys are read with readLong, one per row, in row order.
        writePartitions(keyColumn.size(), columnReader, writer);
        // Commit writes
        writer.finish();
        // I keep the keyColumn, the output can make better use of it
        forward(batch);
    }

    private void writePartitions(int nbKeys, ColumnReader columnReader, UnsafeUInt2Writer partitionColumnWriter) {
        // The loop is unrolled by four. For 10 keys, roundDownTo4 gives 8, so two blocks are
        // written and the last 2 rows are written singly.
        int roundedSize = NumericUtils2.roundDownTo4(nbKeys);
        for (int i = 0; i < roundedSize; i += 4) {
            // Java evaluates arguments left to right, so the four sequential reads map to rows i
            // to i+3 in order.
            partitionColumnWriter
                    .writeFourShorts(toPartition(columnReader.readLong()), toPartition(columnReader.readLong()), toPartition(columnReader.readLong()),
                            toPartition(columnReader.readLong()));
        }

        // Process remaining rows
        for (int i = roundedSize; i < nbKeys; i++) {
            partitionColumnWriter.writeShort(toPartition(columnReader.readLong()));
        }
    }

    private short toPartition(long value) {
        // Clearing the sign bit keeps the result in [0, nodeCount), because % on a negative long
        // is negative. For example, -1 becomes Long.MAX_VALUE, and Long.MAX_VALUE % 3 is 1.
        return (short) ((value & 0x7fffffffffffffffL) % nodeCount);
    }
}
