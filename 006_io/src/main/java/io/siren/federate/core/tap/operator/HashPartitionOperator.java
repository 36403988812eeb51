package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.reader.UInt2Reader;
import io.siren.federate.core.io.reader.UInt4Reader;
import io.siren.federate.core.io.reader.UInt8Reader;
import io.siren.federate.core.io.rowset.writer.ShortVectorWriter;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.IntFieldType;
import io.siren.federate.core.io.vector.RequiredIntVector;
import io.siren.federate.core.io.vector.RequiredLongVector;
import io.siren.federate.core.io.vector.UInt2FieldVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.util.Alignment;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Partitions a batch based on a numeric column in the container.
 * <p>
 * By default, the column used to partition the rows matches the column storing the hashes for a key ({@link KeyHashOperator}).
 * The partition column is added to the container and the {@link PartitionOperator} is responsible to extracting that column.
 * <p>
 * The id of the partition for a row is computes as follows: {@code (value without its sign bit) mod totalPartitions}
 *
 */
public class HashPartitionOperator extends BatchOperator {

    private static final String PARTITION_PREFIX = "_hash_partition_of_";

    /**
     * The column that will be used to partition
     */
    private final Field keyField;
    /**
     * The total number of partitions.
     */
    private final int totalPartitions;
    /**
     * The column to be used for partitioning.
     */
    private final Field partitionField;


    public HashPartitionOperator(Field key, int totalNumberOfPartitions) {
        this.keyField = key;
        // Partition ids are stored as shorts, so the count is capped at Short.MAX_VALUE, and ids 0
        // to totalPartitions-1 stay non-negative. A count of zero passes this check, but
        // partitionOf then throws ArithmeticException on the first row.
        if (totalNumberOfPartitions > Short.MAX_VALUE) {
            throw new IllegalArgumentException(String.format("Unsupported number of partitions: %s - Maximum supported: %s",
                    totalNumberOfPartitions, Short.MAX_VALUE));
        }
        this.totalPartitions = totalNumberOfPartitions;
        this.partitionField = createPartitionField(keyField);
    }

    /**
     * Used by both this operator and PartitionOperator, so both resolve the same column: the
     * prefix followed by the key name. A nullable key is rejected here, at construction of either
     * operator.
     */
    public static Field createPartitionField(Field key) {
        if (key.isNullable()) {
            String msg = "field [name=" + key.getName() + ", arrow type=" + key.getFieldType().getType().toString() + ", nullable=" + key.isNullable() + "] is used for partitioning, it cannot be nullable.";
            throw new IllegalArgumentException(msg);
        }
        FieldType type = new FieldType(false, new IntFieldType(VectorType.SHORT), null, null);

        return new Field(PARTITION_PREFIX + key.getName(), type, null);
    }

    @Override
    public void flush() {
        VectorContainer container = batch.getContainer();

        UInt2FieldVector partitionColumn = (UInt2FieldVector) container.getOrCreateVector(partitionField);
        BaseVector keyColumn = container.getOrCreateVector(keyField);
        ShortVectorWriter writer = new ShortVectorWriter(partitionColumn);
        // The reader is chosen by the key vector class: short, int and long columns each get a
        // reader of matching width. Any other type fails.
        if (keyColumn instanceof UInt2FieldVector) {
            UInt2Reader columnReader = new UInt2Reader(keyColumn);
            writePartitions(keyColumn, columnReader, writer);
        } else if (keyColumn instanceof RequiredIntVector) {
            UInt4Reader columnReader = new UInt4Reader(keyColumn);
            writePartitions(keyColumn, columnReader, writer);
        } else if (keyColumn instanceof RequiredLongVector) {
            UInt8Reader columnReader = new UInt8Reader(keyColumn);
            writePartitions(keyColumn, columnReader, writer);
        } else {
            throw new IllegalArgumentException("Unexpected key column of type " + keyColumn.getClass().getSimpleName());
        }
        // Called once, after every row has its partition id.
        writer.finish();

        // Emit the vector to the next step
        emit(batch);
    }

    /**
     * Writes the partition index from the value in the key vector.
     */
    private void writePartitions(BaseVector keys, UInt2Reader columnReader, ShortVectorWriter partitionColumnWriter) {
        // Groups of four up to roundedSize, then single rows, mirroring the layout
        // PartitionOperator reads back.
        int roundedSize = Alignment.alignDown(keys.getValueCount());
        // Each value maps to (value & Long.MAX_VALUE) % totalPartitions, after sign-extension to
        // long. For example, with 10 partitions, -1 masks to Long.MAX_VALUE and lands in partition
        // 7.
        for (int i = 0; i < roundedSize; i += 4) {
            // Use the fixed four method for performance
            partitionColumnWriter.write(partitionOf(columnReader.readShort()), partitionOf(columnReader.readShort()),
                    partitionOf(columnReader.readShort()), partitionOf(columnReader.readShort()));
        }
        for (int i = roundedSize; i < keys.getValueCount(); i++) {
            partitionColumnWriter.write(partitionOf(columnReader.readShort()));
        }
    }

    private void writePartitions(BaseVector keys, UInt4Reader columnReader, ShortVectorWriter partitionColumnWriter) {
        int roundedSize = Alignment.alignDown(keys.getValueCount());
        for (int i = 0; i < roundedSize; i += 4) {
            // Use the fixed four method for performance
            partitionColumnWriter.write(partitionOf(columnReader.readInt()), partitionOf(columnReader.readInt()),
                    partitionOf(columnReader.readInt()), partitionOf(columnReader.readInt()));
        }
        for (int i = roundedSize; i < keys.getValueCount(); i++) {
            partitionColumnWriter.write(partitionOf(columnReader.readInt()));
        }
    }

    private void writePartitions(BaseVector keys, UInt8Reader columnReader, ShortVectorWriter partitionColumnWriter) {
        int roundedSize = Alignment.alignDown(keys.getValueCount());
        for (int i = 0; i < roundedSize; i += 4) {
            // Use the fixed four method for performance
            partitionColumnWriter.write(partitionOf(columnReader.readLong()), partitionOf(columnReader.readLong()),
                    partitionOf(columnReader.readLong()), partitionOf(columnReader.readLong()));
        }
        for (int i = roundedSize; i < keys.getValueCount(); i++) {
            partitionColumnWriter.write(partitionOf(columnReader.readLong()));
        }
    }

    /**
     * The hash partition of {@code value}
     * <p>
     * The hash partition of {@code value} within a batch that will be partitioned into
     * {@code totalPartitions} is {@code hashPartitionOf(value) mod partitionsPerNode} on node {@code (hashPartitionOf(value) /
     * partitionsPerNode)}
     */
    private short partitionOf(long value) {
        // Removing the sign bit in the modulo because the hashes values are not guaranteed to be positive
        return (short) ((value & Long.MAX_VALUE) % totalPartitions);
    }
}
