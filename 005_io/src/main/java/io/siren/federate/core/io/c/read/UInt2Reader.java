/*
 * Reads 16-bit values from a vector's data buffer. readUInt2 and readShort read sequentially
 * through a cursor that moves 2 bytes per call. getShort(offset) reads by element index from the
 * start of the buffer and leaves the cursor where it is. The two kinds of access can be mixed
 * freely.
 */
package io.siren.federate.core.io.c.read;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.SirenVector;
import io.siren.federate.core.io.vector.ValueVector;

import org.apache.arrow.vector.holders.UInt2Holder;

import sun.misc.Unsafe;

public class UInt2Reader implements ValueReader {

    // next address to be consumed
    private long nextAddress;

    // start address of the vector's data block
    private final long startAddress;

    // underlying vector
    private final SirenVector vector;

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    public UInt2Reader(ValueVector vector) {

        this.vector = (SirenVector)vector;
        this.nextAddress = this.vector.getVector().getDataBufferAddress();
        this.startAddress = nextAddress;
    }

    /**
     * Runs only with assertions enabled. It checks the sequential cursor, not the offset passed to
     * getShort.
     */
    private void checkBounds() {
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
        assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + 2L : "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void readUInt2(UInt2Holder holder) {
        checkBounds();

        // The char cast reads the bits as unsigned, so a stored short of -1 yields 65535.
        holder.value = (char)UNSAFE.getShort(nextAddress);
        nextAddress += Character.BYTES;
    }

    @Override
    public short readShort() {
        checkBounds();

        final short value = UNSAFE.getShort(nextAddress);
        nextAddress += Character.BYTES;
        return value;
    }

    @Override
    public short getShort(int offset) {
        checkBounds();

        // Shifting left by one turns an element index into a byte offset: offset 3 reads at
        // startAddress + 6.
        return UNSAFE.getShort(startAddress + (offset << 1));
    }
}
