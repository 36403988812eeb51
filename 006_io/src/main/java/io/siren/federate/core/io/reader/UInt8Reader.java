/*
 * Reads 64-bit longs from the off-heap data buffer of an Arrow-backed vector through Unsafe. Reads
 * go either sequentially from a cursor that advances 8 bytes per value, or by absolute index from
 * the buffer base. The assert checks follow the 16-bit reader with an 8-byte width and run only
 * with assertions enabled.
 */
package io.siren.federate.core.io.reader;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.ArrowBackedVector;
import io.siren.federate.core.io.vector.BaseVector;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

public class UInt8Reader implements FieldReader {
    private final long startAddress;
    private long offset;
    private final ArrowBackedVector vector;

    private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

    public UInt8Reader(BaseVector vector) {
        this.vector = (ArrowBackedVector) vector;
        this.offset = this.vector.getArrowVector().getDataBufferAddress();
        this.startAddress = offset;
    }

    private void checkBounds() {
        assert vector.getArrowVector().getDataBuffer().refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert offset >= startAddress:"Next memory offset cannot be negative.";
        assert startAddress + vector.getArrowVector().getDataBuffer().capacity() >= offset + 8:
                "Buffer capacity should be big enough to read next data piece.";
    }

    @Override
    public void read(UInt8Holder holder) {
        checkBounds();
        // holder.value is a long, so the raw 64 bits are stored unchanged, and an unsigned value
        // above Long.MAX_VALUE appears negative.
        holder.value = UNSAFE.getLong(offset);
        offset += 8;
    }

    @Override
    public long readLong() {
        checkBounds();
        long value = UNSAFE.getLong(offset);
        offset += 8;
        return value;
    }

    @Override
    public long readLongAt(int index) {
        checkBounds();
        // The byte position is index * 8. For example, index 2 reads base + 16. The cursor stays
        // where it is.
        return UNSAFE.getLong(startAddress + (index << 3));
    }
}
