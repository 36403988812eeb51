package io.siren.federate.core.io.data.tuple;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;

/**
 * A batch of staged tuples, read column by column.
 */
public class TupleBatch {

    private final Batch batch;

    public TupleBatch(Batch batch) {
        this.batch = batch;
    }

    /**
     * Opens a new reader over the column of the given field, positioned before the first row.
     * @throws IllegalArgumentException if no field of the batch has that name
     */
    public Column column(String field) {
        return new Column(batch.getVectorByName(field), batch.size());
    }

    /**
     * Forward-only reader over the rows of one column. The holders are reused by every call.
     */
    public static class Column {

        private final ValueVector vector;
        private final int size;
        private int index;
        private final NullableUInt8Holder uint8 = new NullableUInt8Holder();
        private final NullableVarBinaryHolder varBinary = new NullableVarBinaryHolder();

        Column(ValueVector vector, int size) {
            this.vector = vector;
            this.size = size;
        }

        public boolean hasNext() {
            return index < size;
        }

        public NullableUInt8Holder nextUInt8() {
            // The vector sets isSet, to 0 for a null row.
            vector.getValue(index++, uint8);
            return uint8;
        }

        public NullableVarBinaryHolder nextVarBinary() {
            vector.getValue(index++, varBinary);
            return varBinary;
        }
    }
}
