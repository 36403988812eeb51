/*
 * Reads 64-bit values straight from the data buffer of a wrapped vector through Unsafe. Reads go
 * either in sequence, through a cursor that each read moves forward by 8 bytes, or at positions
 * computed from the fixed base address. Positional reads leave the cursor alone, and reset returns
 * it to the first value.
 */
package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorWrapper;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

/**
 * Scan method for "long" vectors.
 */
public class LongReader implements ColumnReader {

    /**
     * Address of value 0, captured once at construction; positional reads and reset both work from
     * it.
     */
    private final long baseAddress;
    private long cursor;
    private final VectorWrapper vector;

    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    /**
     * Instantiate a new reader for "long" vectors
     */
    public LongReader(ValueVector valueVector) {
        this.vector = (VectorWrapper) valueVector;
        this.cursor = vector.getVector().getDataBufferAddress();
        this.baseAddress = cursor;
    }

    @Override
    public void reset() {
        this.cursor = baseAddress;
    }

    /**
     * These checks are assertions, so they run only when assertions are enabled: the buffer must
     * still be referenced and 8 bytes must remain past the cursor.
     */
    private void checkBuffers() {
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert cursor >= baseAddress : "Next memory offset cannot be negative.";
        assert (baseAddress + vector.getVector().getDataBuffer().capacity())
                >= (cursor + 8) : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void loadUInt8(UInt8Holder holder) {
        checkBuffers();
        holder.value = UNSAFE.getLong(cursor);
        cursor += 8L;
    }

    @Override
    public long readLong() {
        checkBuffers();
        long value = UNSAFE.getLong(cursor);
        cursor += 8L;
        return value;
    }

    @Override
    public long readLongAt(int offset) {
        checkBuffers();
        // Value i starts at byte i*8, so offset 3 reads the long at baseAddress + 24.
        return UNSAFE.getLong(baseAddress + (offset << 3));
    }

}
