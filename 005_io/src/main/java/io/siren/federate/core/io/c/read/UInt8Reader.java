/*
 * Reads 64-bit values from a vector's data buffer. readUInt8 and readLong read sequentially
 * through a cursor that moves 8 bytes per call. getLong(offset) reads by element index from the
 * buffer start and leaves the cursor unchanged.
 */
package io.siren.federate.core.io.c.read;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.SirenVector;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

public class UInt8Reader implements ValueReader {

    // next address to be consumed
    private long nextAddress;

    // start address of the vector's data block
    private final long startAddress;

    // underlying vector
    private final SirenVector vector;

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    public UInt8Reader(ValueVector vector) {

        this.vector = (SirenVector)vector;
        this.nextAddress = this.vector.getVector().getDataBufferAddress();
        this.startAddress = nextAddress;
    }

    /**
     * Assertion-only check that 8 bytes remain past the sequential cursor and that the data buffer
     * is still referenced.
     */
    private void checkBounds() {
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
        assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + 8l : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void readUInt8(UInt8Holder holder) {
        checkBounds();

        // The raw 64 bits are copied unchanged, so unsigned values above Long.MAX_VALUE read as
        // negative.
        holder.value = UNSAFE.getLong(nextAddress);
        nextAddress += Long.BYTES;
    }

    @Override
    public long readLong() {
        checkBounds();

        final long value = UNSAFE.getLong(nextAddress);
        nextAddress += Long.BYTES;
        return value;
    }

    @Override
    public long getLong(int offset) {
        checkBounds();

        // Shifting left by three converts the element index to bytes: offset 2 reads at
        // startAddress + 16.
        return UNSAFE.getLong(startAddress + (offset << 3));
    }
}
