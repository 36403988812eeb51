/*
 * Gives random access to a vector's values by position, filling whatever Arrow holder the caller
 * passes. Unlike IterableValueProducer, a read advances nothing, so the same index can be read any
 * number of times in any order. No method declares IOException, so a read cannot fail with a
 * checked I/O error.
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

/**
 * Reads values by index into holders. Every read throws UnsupportedOperationException unless
 * overridden, so an accessor supports only the holder types it overrides.
 */
public interface ValueAccessor {

    /**
     * Takes any ValueHolder, so it is the only read here not tied to one holder type.
     */
    default void read(int index, ValueHolder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a ValueHolder");
    }

    /**
     * Shares its holder type with readNullableUInt8, but the two are separate entries, so an
     * accessor can support one without the other.
     */
    default void readAsUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read as an UInt8");
    }

    default void readNullableUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt8Holder");
    }

    default void readNullableUInt4(int index, NullableUInt4Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt4Holder");
    }

    default void readNullableUInt2(int index, NullableUInt2Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt2Holder");
    }

    default void readUInt8(int index, UInt8Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt8Holder");
    }

    default void readUInt4(int index, UInt4Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt4Holder");
    }

    default void readUInt2(int index, UInt2Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt2Holder");
    }

    default void readVarBinary(int index, BytesRefHolder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a BytesRefHolder");
    }

    /**
     * Only the var-binary reads come in two forms: a plain one with this package's BytesRefHolder
     * and a nullable one with Arrow's NullableVarBinaryHolder.
     */
    default void readNullableVarBinary(int index, NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableVarBinaryHolder");
    }
}
