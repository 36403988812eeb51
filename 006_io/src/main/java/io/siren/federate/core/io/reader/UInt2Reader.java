/*
 * Reads 16-bit values straight from the off-heap data buffer of an Arrow-backed vector through
 * Unsafe. Values are read either one after another from a cursor or by absolute index from the
 * buffer base. The cursor starts at the buffer address and moves 2 bytes per value, or 8 bytes
 * when four values are read at once. The reference-count and bounds checks are assert statements,
 * so they run only when the JVM has assertions enabled.
 */
package io.siren.federate.core.io.reader;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.ArrowBackedVector;
import io.siren.federate.core.io.vector.BaseVector;

import org.apache.arrow.vector.holders.UInt2Holder;

import sun.misc.Unsafe;

public class UInt2Reader implements FieldReader {
    /**
     * Absolute native address of the next value. startAddress keeps the buffer base, so index
     * reads and the lower-bound check do not depend on how far the cursor has moved.
     */
    private long offset;
    private final long startAddress;
    private final ArrowBackedVector vector;

    private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

    public UInt2Reader(BaseVector vector) {
        // The cast throws ClassCastException if the vector is not an ArrowBackedVector.
        this.vector = (ArrowBackedVector) vector;
        this.offset = this.vector.getArrowVector().getDataBufferAddress();
        this.startAddress = offset;
    }

    private void checkBounds() {
        assert vector.getArrowVector().getDataBuffer().refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert offset >= startAddress:"Next memory offset cannot be negative.";
        // offset + 2 must stay within base + capacity. For example, with an 8-byte buffer at base
        // B, the last allowed sequential read starts at B + 6.
        assert startAddress + vector.getArrowVector().getDataBuffer().capacity() >= offset + 2:
                "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void read(UInt2Holder holder) {
        checkBounds();
        // UInt2Holder keeps the value as an unsigned char, so the cast keeps all 16 bits: a stored
        // short of -1 arrives in the holder as 65535.
        holder.value = (char) UNSAFE.getShort(offset);
        offset += 2;
    }

    @Override
    public short readShort() {
        checkBounds();
        short value =  UNSAFE.getShort(offset);
        offset += 2;
        return value;
    }

    // Reads one 64-bit word and unpacks it into four 16-bit values
    public void readFourShorts(short [] data) {
        assert data.length == 4: "Short array is not big enough";
        assert vector.getArrowVector().getDataBuffer().refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert offset >= startAddress:"Next memory offset cannot be negative.";
        assert startAddress + vector.getArrowVector().getDataBuffer().capacity() >= offset + 8:
                "Buffer capacity should be big enough to read next data piece.";

        // One 8-byte load replaces four 2-byte loads. The masks then take the 16-bit lanes from
        // the low end upward, so on a little-endian platform data[0] is the value at the lowest
        // address. Example: the packed word 0x0004000300020001 gives {1, 2, 3, 4}.
        long packedValues =  UNSAFE.getLong(offset);
        offset += 8;
        data[0] = (short) (packedValues & 0xFFFF);
        data[1] = (short)((packedValues >>> 16) & 0xFFFF);
        data[2] = (short)((packedValues >>> 32) & 0xFFFF);
        data[3] = (short)((packedValues >>> 48) & 0xFFFF);
    }

    @Override
    public short readShortAt(int index) {
        checkBounds();
        // The byte position is index * 2, computed in long arithmetic. For example, index 3 reads
        // base + 6. The cursor does not move.
        return UNSAFE.getShort(startAddress +(((long) index) << 1));
    }
}
