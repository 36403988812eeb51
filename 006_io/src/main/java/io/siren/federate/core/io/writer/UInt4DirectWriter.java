/*
 * Writes 32-bit ints directly into the off-heap data buffer of a RequiredIntVector through Unsafe,
 * bypassing the vector's own setters. A cursor starts at the buffer address, and each write stores
 * 4 bytes and advances both cursor and index. The buffer is never grown, so its capacity must
 * already hold valueCount ints; only asserts check this. finish reports the bytes written as the
 * data length and the index as the value count.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.UnsafeUtil;
import io.siren.federate.core.io.vector.Producer;
import io.siren.federate.core.io.vector.RequiredIntVector;
import io.siren.federate.core.io.vector.VectorReader;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.holders.UInt4Holder;

import sun.misc.Unsafe;

public class UInt4DirectWriter implements FieldWriter {
    private final RequiredIntVector vector;
    private final UInt4Holder holder;
    private final int valueCount;
    private final long startAddress;
    /**
     * Absolute native address for the next int. offset - startAddress always equals index * 4,
     * because every write advances both together.
     */
    private long offset;

    private int index  = 0;
    private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

    public UInt4DirectWriter(RequiredIntVector vector) {
        this.vector = vector;
        this.holder = new UInt4Holder();
        this.startAddress = this.offset = vector.getArrowVector().getDataBufferAddress();
        this.valueCount = vector.getValueCount();
    }

    @Override
    public void write(Producer producer, int readIndex) {
        // The checks run before the store, so they test the slot about to be written rather than
        // the one after it.
        checkBounds();
        producer.read(readIndex, holder);
        UNSAFE.putInt(offset, holder.value);
        offset += 4;
        index++;
    }

    @Override
    public void write(VectorReader producer) throws IOException {
        checkBounds();
        // The reader fills the reused holder, whose value is then stored exactly as a direct int
        // would be.
        producer.readInt(holder);
        UNSAFE.putInt(offset, holder.value);
        offset += 4;
        index++;
    }

    @Override
    public void writeInt(int val) throws IOException {
        checkBounds();
        UNSAFE.putInt(offset, val);
        offset += 4;
        index++;
    }

    @Override
    public void write(UInt4Holder holder) {
        checkBounds();
        UNSAFE.putInt(offset, holder.value);
        offset += 4;
        index++;
    }

    private void checkBounds() {
        assert  index < valueCount;
        assert vector.getArrowVector().getDataBuffer().refCnt() >= 1: "Ref count should be >= 1 for accessing the ArrowBuf";
        assert offset >= startAddress:"Next memory offset cannot be negative.";
        // offset + 4 must stay within base + capacity. For example, a 40-byte buffer accepts
        // writes at base through base + 36, which is 10 ints.
        assert startAddress + vector.getArrowVector().getDataBuffer().capacity() >= offset + 4:
                "Buffer capacity should be big enough to write the incoming data.";
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        // The data length is in bytes: after 10 writes, offset - startAddress is 40.
        vector.setDataLength(new AtomicLong(offset - startAddress));
        vector.setValueCount(index);
    }
}
