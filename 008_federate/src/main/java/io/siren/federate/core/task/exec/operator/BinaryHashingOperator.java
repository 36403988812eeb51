/*
 * Replaces a binary key column of each batch with a column of 64-bit hashes under the same field
 * name, then forwards the batch. onStart swaps the key vector for a new LONG vector in the
 * container and reads every key through one reused holder. It hashes the key's bytes with Murmur3
 * using seed DEFAULT_VALUE, writes the results through a writer that is committed before
 * forwarding, and closes the old key vector afterwards.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.accessor.VarBinaryReader;
import io.siren.federate.core.io.writer.UnsafeUInt8Writer;
import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.hash.Murmur3Hash;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

public class BinaryHashingOperator
        extends AbstractBatchOperator {

    /**
     * Seed passed to Murmur3Hash.hash128 for every key.
     */
    public static final int DEFAULT_VALUE = 0;
    private final Field keyField;
    private final Field hashField;
    /**
     * Reused for every row and every batch, so no holder is allocated per key.
     */
    private final NullableVarBinaryHolder holder;

    public BinaryHashingOperator(Field keyField) {
        this.keyField = keyField;
        this.hashField = createHashField(keyField);
        this.holder = new NullableVarBinaryHolder();
    }

    @Override
    protected String name() {
        return "binary_hashing_operator";
    }

    private static Field createHashField(Field key) {
        // The hash column is non-nullable and plain LONG; it keeps the key's name, so later
        // lookups by that name find the hashes.
        FieldType type = new FieldType(false, new PlainValuesType(VectorType.LONG), null, null);
        return new Field(key.getName(), type, null);
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        // replaceVector hands back the removed key vector, and the try block closes it. forward
        // runs inside the try, so the key bytes stay readable until forward returns.
        try (BinaryVectorWrapper keyColumn = (BinaryVectorWrapper) container.replaceVector(keyField, hashField)) {
            // Fetches the hash vector that replaceVector has just put in the key's place.
            LongVector hashColumn = (LongVector) container.getOrAddVector(hashField);
            VarBinaryReader columnReader = new VarBinaryReader(keyColumn);
            UnsafeUInt8Writer writer = new UnsafeUInt8Writer(hashColumn);
            hashKeys(keyColumn.size(), columnReader, writer);
            // Commit writes
            writer.finish();
            forward(batch);
        }
    }

    private void hashKeys(int nbKeys, VarBinaryReader columnReader, UnsafeUInt8Writer hashColumnWriter) {
        for (int i = 0; i < nbKeys; i++) {
            columnReader.loadVarBinary(holder);
            // Keys must be non-null. This is only checked when assertions are enabled; otherwise a
            // null key is hashed from whatever the holder points to.
            assert holder.isSet == 1 : "Got a null value";
            // Partition is computed as "hash value" % "number of partitions"
            hashColumnWriter.writeLong(hashValue(holder));
        }
    }

    private long hashValue(NullableVarBinaryHolder holder) {
        int start = holder.start;
        // The key spans bytes [start, end) of the buffer; for example, start 10 and end 14 hash 4
        // bytes.
        int length = holder.end - start;
        return Murmur3Hash.hash128(holder.buffer, start, length, DEFAULT_VALUE);
    }

    public Field getHashField() {
        return hashField;
    }
}
