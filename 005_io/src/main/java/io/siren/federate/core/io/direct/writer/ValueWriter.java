/*
 * Defines how a writer fills a vector. Values go in one at a time through writeFrom or a typed
 * write method, isFull tells the caller when to stop, and finish closes the vector. Only isFull
 * and finish must be implemented. Every write method defaults to UnsupportedOperationException, so
 * a writer supports only the paths it overrides.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

public interface ValueWriter {

    default void writeFrom(VectorAccessor producer, int index) {
        throw new UnsupportedOperationException();
    }

    default void writeFrom(UnsignedHolderWriter producer) throws IOException {
        throw new UnsupportedOperationException();
    }

    boolean isFull();

    void finish();

    /**
     * Writes the UInt8 value of {@code holder} into the block.
     */
    default void writeUInt8(UInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The raw-value write methods let callers skip the holder when they already have a primitive.
     */
    default void writeLong(long value) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void writeUInt2(UInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void writeShort(short value) throws IOException {
        throw new UnsupportedOperationException();
    }
}
