package io.siren.federate.core.io.accessor;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

/**
 * Interface for the data readers. {@link ColumnReader} instances should only be accessed by a single thread at a time.
 */
public interface ColumnReader {
    /**
     * Move the reader at the begining of the data
     */
    void reset();

    /**
     * @param holder to load with the value at the current position
     */
    default void loadUInt8(UInt8Holder holder) {
        // Every accessor defaults to throwing, so a reader implements only the widths its vector
        // can supply. Asking a reader for a width it does not implement fails here at run time.
        throw new UnsupportedOperationException();
    }

    /**
     * @return the next long at the current position
     */
    default long readLong() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param offset the index to read
     * @return the long value at the given offset
     */
    default long readLongAt(int offset) {
        // Positional reads count from the reader's first element and leave the sequential cursor
        // where it is, so they can be mixed with next-value reads.
        throw new UnsupportedOperationException();
    }

    /**
     * @param holder to load with the value at the current position
     */
    default void loadUInt4(UInt4Holder holder) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the next int at the current position
     */
    default int readInt() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param offset the index to read
     * @return the int value at the given offset
     */
    default int readIntAt(int offset) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param holder to load with the value at the current position
     */
    default void loadUInt2(UInt2Holder holder) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the next short at the current position
     */
    default short readShort() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param offset the index to read
     * @return the short value at the given index
     */
    default short readShortAt(int offset) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param holder to load with the value at the current position
     */
    default void loadVarBinary(NullableVarBinaryHolder holder) {
        // Only the binary readers override this; numeric readers reach this throw.
        throw new UnsupportedOperationException();
    }

}
