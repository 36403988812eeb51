/*
 * Reads 32-bit ints from the off-heap data buffer of an Arrow-backed vector through Unsafe. Reads
 * go either sequentially from a cursor that advances 4 bytes per value, or by absolute index from
 * the buffer base. The assert checks follow the 16-bit reader with a 4-byte width and run only
 * with assertions enabled.
 */
package io.siren.federate.core.io.reader;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.ArrowBackedVector;
import io.siren.federate.core.io.vector.BaseVector;

import org.apache.arrow.vector.holders.UInt4Holder;

import sun.misc.Unsafe;

public class UInt4Reader implements FieldReader {
    private final long startAddress;
    private long offset;
    private final ArrowBackedVector vector;

    private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

    public UInt4Reader(BaseVector vector) {
        this.vector = (ArrowBackedVector) vector;
        this.offset = this.vector.getArrowVector().getDataBufferAddress();
        this.startAddress = offset;
    }

    private void checkBounds() {
        assert vector.getArrowVector().getDataBuffer().refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert offset >= startAddress:"Next memory offset cannot be negative.";
        assert startAddress + vector.getArrowVector().getDataBuffer().capacity() >= offset + 4:
                "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void read(UInt4Holder holder) {
        checkBounds();
        // holder.value is an int, so the raw 32 bits are stored unchanged, and an unsigned value
        // above Integer.MAX_VALUE appears negative.
        holder.value = UNSAFE.getInt(offset);
        offset += 4;
    }

    @Override
    public int readInt() {
        checkBounds();
        int value = UNSAFE.getInt(offset);
        offset += 4;
        return value;
    }

    @Override
    public int readIntAt(int index) {
        checkBounds();
        // The byte position is index * 4. For example, index 5 reads base + 20. The cursor stays
        // where it is.
        return UNSAFE.getInt(startAddress + (index <<2));
    }
}
