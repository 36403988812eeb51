/*
 * Declares the write contract for the column writers: ways to append one value from a
 * ValueAccessor at a read index, from a sequential VectorReader, from an Arrow holder, from a
 * primitive or from a BytesRef, plus isFull and finish. Every write method defaults to throwing
 * UnsupportedOperationException naming the implementing class and the source kind, so each writer
 * overrides only the sources it supports. In the writers shown, each write adds one value at an
 * internal index, and finish records how many were written.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.VectorReader;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.lucene.util.BytesRef;

public interface FieldWriter {

    default void write(ValueAccessor producer, int readIndex) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a Producer");
    }

    default void write(VectorReader producer) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an IterableProducer");
    }

    default void write(UInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt8Holder");
    }

    default void writeLong(long val) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a long");
    }

    default void write(UInt4Holder holder) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt4Holder");
    }

    default void writeInt(int val) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an int");
    }

    default void write(UInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt2Holder");
    }

    default void writeShort(short val) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a short");
    }

    default void write(BytesRef val) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a BytesRef");
    }

    /**
     * Returns true once the writer has taken as many values as it was sized for. This method only
     * reports that state; it does not stop further writes.
     */
    boolean isFull();

    /**
     * Records the final state in the vector. In the writers shown, this includes setting the value
     * count to the number of values written.
     */
    void finish();
}
