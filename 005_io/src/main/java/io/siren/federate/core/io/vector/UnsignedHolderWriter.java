/*
 * Lets an implementer accept only some unsigned or binary holder kinds: each default write throws
 * UnsupportedOperationException, so only the overloads it overrides work. The overload is chosen
 * at compile time from the holder's static type. A call with a NullableUInt4Holder therefore
 * reaches that overload and throws, even when an implementer overrides only the
 * NullableUInt8Holder one.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

public interface UnsignedHolderWriter {

    default void write(NullableUInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void write(UInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void write(NullableUInt4Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void write(UInt4Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void write(NullableUInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void write(UInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * VarBinaryHolder is not imported from Arrow, so it is the type from this package.
     */
    default void write(VarBinaryHolder holder) throws IOException {
        throw new UnsupportedOperationException();
    }
}
