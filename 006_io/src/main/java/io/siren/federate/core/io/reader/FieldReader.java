/*
 * Defines the read contract for the typed column readers, grouped by value width: 64-bit, 32-bit
 * and 16-bit integers, plus variable-length binary. Every default throws
 * UnsupportedOperationException with no message. A reader overrides only the methods for its own
 * width, so calling any other method fails at run time.
 */
package io.siren.federate.core.io.reader;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

public interface FieldReader {

    default void read(UInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    /**
     * In UInt2Reader, UInt4Reader and UInt8Reader, the holder form and the plain form both read at
     * a moving cursor and advance it by the value width. The At form reads by absolute index and
     * leaves the cursor where it is.
     */
    default long readLong() {
        throw new UnsupportedOperationException();
    }

    default long readLongAt(int index) {
        throw new UnsupportedOperationException();
    }

    default void read(UInt4Holder holder) {
        throw new UnsupportedOperationException();
    }

    default int readInt() {
        throw new UnsupportedOperationException();
    }

    default int readIntAt(int index) {
        throw new UnsupportedOperationException();
    }

    default void read(UInt2Holder holder) {
        throw new UnsupportedOperationException();
    }

    default short readShort() {
        throw new UnsupportedOperationException();
    }

    default short readShortAt(int index) {
        throw new UnsupportedOperationException();
    }

    default void read(NullableVarBinaryHolder holder) {
        throw new UnsupportedOperationException();
    }

    default NullableVarBinaryHolder readVarBinary() {
        throw new UnsupportedOperationException();
    }
}
