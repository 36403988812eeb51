/*
 * Describes writing values into a vector at a row index. Only writeHolder must be implemented, and
 * every other default throws UnsupportedOperationException. A vector therefore supports just the
 * typed writes it overrides, as the int and long vectors do for writeNullableLong and the
 * unsigned-holder forms.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.ValueHolder;

public interface ValueHolderWriter {

    void writeHolder(int index, ValueHolder holder);

    default void writeNullableLong(int index, int isSet, long value) {
        throw new UnsupportedOperationException();
    }

    default void writeNullableUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void writeNullableUInt8Raw(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void writeNullableUInt4(int index, NullableUInt4Holder holder) {
        throw new UnsupportedOperationException();
    }

    default void writeUInt2(int index, UInt2Holder holder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes this package's VarBinaryHolder, while writeVarBinary takes Arrow's
     * NullableVarBinaryHolder.
     */
    default void writeValue(int index, VarBinaryHolder value) {
        throw new UnsupportedOperationException();
    }

    default void writeVarBinary(int index, NullableVarBinaryHolder bytes) {
        throw new UnsupportedOperationException();
    }

}
