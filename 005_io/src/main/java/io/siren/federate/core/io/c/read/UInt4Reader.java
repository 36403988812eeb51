/*
 * Reads 32-bit values from a vector's data buffer. readUInt4 and readInt read sequentially through
 * a cursor that moves 4 bytes per call. getInt(offset) reads by element index from the buffer
 * start and does not move the cursor.
 */
package io.siren.federate.core.io.c.read;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.SirenVector;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.UInt4Holder;

import sun.misc.Unsafe;

public class UInt4Reader implements ValueReader {

    // next address to be consumed
    private long nextAddress;

    // start address of the vector's data block
    private final long startAddress;

    // underlying vector
    private final SirenVector vector;

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    public UInt4Reader(ValueVector vector) {

        this.vector = (SirenVector)vector;
        this.nextAddress = this.vector.getVector().getDataBufferAddress();
        this.startAddress = nextAddress;
    }

    /**
     * Assertion-only check that at least 4 bytes remain past the cursor. It does not cover
     * getInt's offset.
     */
    private void checkBounds() {
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
        assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + 4l : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void readUInt4(UInt4Holder holder) {
        checkBounds();

        // The bit pattern is stored as is, so unsigned values above Integer.MAX_VALUE appear
        // negative in the int field.
        holder.value = UNSAFE.getInt(nextAddress);
        nextAddress += Integer.BYTES;
    }

    @Override
    public int readInt() {
        checkBounds();

        final int value = UNSAFE.getInt(nextAddress);
        nextAddress += Integer.BYTES;
        return value;
    }

    @Override
    public int getInt(int offset) {
        checkBounds();

        // Shifting left by two converts the element index to bytes: offset 5 reads at startAddress
        // + 20.
        return UNSAFE.getInt(startAddress + (offset << 2));
    }
}
