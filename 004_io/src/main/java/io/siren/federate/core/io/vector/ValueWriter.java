package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;

/**
 * Index-based value setter. The typed setters throw UnsupportedOperationException unless a column
 * overrides them, so callers must use the one that matches the column.
 */
public interface ValueWriter {

    void setValue(int idx, ValueHolder value);

    /**
     *
     * @param idx the idx to set
     * @param isSet a value <=0 means null, otherwise not null
     * @param value the value to set
     */
    default void setNullable(int idx, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    default void setUInt8(int index, NullableUInt8Holder holder){
        throw new UnsupportedOperationException();
    }

    default void setBytes(int index, BytesHolder value) {
        throw new UnsupportedOperationException();
    }

    default void setVarBinary(int index, NullableVarBinaryHolder bytes) {
        throw new UnsupportedOperationException();
    }
}
