/*
 * Index-based access to vector values through holders. Only isSet and getValue with a plain
 * ValueHolder must be implemented; each typed getter and setter defaults to throwing
 * UnsupportedOperationException. An implementation therefore overrides just the holder types it
 * supports, and a caller using any other one gets that exception.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

public interface VectorAccessor {
    boolean isSet(int index);

    void getValue(int index, ValueHolder holder);

    /**
     * The default is replaced only by implementations that store values in NullableUInt8Holder
     * form.
     */
    default void getValue(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void setNullableUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getNullableUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getUInt8(int index, UInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getNullableUInt2(int index, NullableUInt2Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void setNullableUInt4(int index, NullableUInt4Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void getUInt4(int index, UInt4Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void setUInt2(int index, UInt2Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void setVarBinary(int index, NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException();
    }

    /**
     * The holder carries a BytesRef, so implementations take binary data in Lucene form rather
     * than as an Arrow buffer.
     */
    default void setBytesRef(int index, VarBinaryHolder bytesRef) {
        throw new UnsupportedOperationException();
    }
}
