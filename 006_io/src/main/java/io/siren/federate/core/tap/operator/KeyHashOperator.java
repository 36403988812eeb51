package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.reader.VarBinaryReader;
import io.siren.federate.core.io.writer.VectorWriter;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.IntFieldType;
import io.siren.federate.core.io.vector.RequiredLongVector;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.util.BytesHasher;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * An operator that replaces the key column with a column of hashes of its values
 * <p>
 * The vector added to the batch is named based on the name of the original key column
 */
public class KeyHashOperator extends BatchOperator {
    /**
     * The seed to use for all hash operations
     */
    public static final int HASH_SEED = 0;
    /**
     * The key column
     */
    private final Field keyField;
    /**
     * The column of hashes.  Contains a long per entry.
     */
    private final Field hashField;

    /**
     * Reusable holder for the key values
     */
    private final NullableVarBinaryHolder holder;


    public KeyHashOperator(Field keyField) {
        this.keyField = keyField;
        // The hash column keeps the key column's name, so once it replaces the key column, later
        // operators find the hashes under the original name.
        hashField = createHashField(keyField);

        holder = new NullableVarBinaryHolder();
    }

    private static Field createHashField(Field key) {
        // Non-nullable long column: every row gets exactly one hash.
        FieldType type = new FieldType(false, new IntFieldType(VectorType.LONG), null, null);

        return new Field(key.getName(), type, null);
    }

    @Override
    public void flush() {
        VectorContainer container = batch.getContainer();

        // Replace the key column with a column of hashes
        try (VarBinaryFieldVector keyColumn = (VarBinaryFieldVector) container.replaceVector(keyField, hashField)) {
            // The removed key vector is closed only when the try block ends, after emit, so it
            // stays readable while hashes are written.
            RequiredLongVector hashColumn = (RequiredLongVector) container.getOrCreateVector(hashField);

            VarBinaryReader columnReader = new VarBinaryReader(keyColumn);
            VectorWriter writer = new VectorWriter(hashColumn);
            writeHashes(keyColumn, columnReader, writer);
            writer.finish();

            emit(batch);
        }
    }

    /**
     * Writes the hashes of the entries in a column
     */
    private void writeHashes(BaseVector keys, VarBinaryReader columnReader, VectorWriter hashColumnWriter) {
        for (int i = 0; i < keys.getValueCount(); i++) {
            columnReader.read(holder);
            // Keys must be non-null. The check runs only with assertions enabled.
            assert holder.isSet == 1 : "Got a null value";
            hashColumnWriter.writeLong(hashValue(holder));
        }
    }

    /**
     * Computes the hash value of a given nullable varbinary buffer
     */
    private long hashValue(NullableVarBinaryHolder holder) {
        // The value occupies bytes [start, end) of the shared buffer; for example, start 8 and end
        // 13 hash 5 bytes.
        int start = holder.start;
        int length = holder.end - start;

        // A constant seed gives equal keys equal hashes in every batch and every operator
        // instance, which hash partitioning depends on.
        return BytesHasher.hash(holder.buffer, start, length, HASH_SEED);
    }

    public Field toSink() {
        return hashField;
    }
}
