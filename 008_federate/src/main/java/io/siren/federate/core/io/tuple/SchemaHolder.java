package io.siren.federate.core.io.tuple;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;

import io.siren.federate.core.io.vector.BytesRefHolder;

/**
 * One row of values, one holder per field of a schema. The typed methods throw
 * UnsupportedOperationException unless the tuple overrides them for its kinds of holder.
 */
public interface SchemaHolder {

    /**
     * The number of fields.
     */
    int size();

    /**
     * The holder of the field at the given index; it is reused from one row to the next.
     */
    ValueHolder getValue(int index);

    void setValue(int index, ValueHolder holder);

    void copyValue(int index, ValueHolder holder);

    default void setValue(int index, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    default void setValue(int index, BytesRefHolder holder) {
        throw new UnsupportedOperationException();
    }

    default void setValue(int index, NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException();
    }

    default void copyValue(int index, BytesRefHolder holder) {
        throw new UnsupportedOperationException();
    }

    default void copyValue(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getValue(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getValue(int index, NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException();
    }
}
