/*
 * Writes non-nullable 32-bit values back to back into a NonNullableIntVector's data buffer. Each
 * writeFrom takes one value, either from a vector accessor at a given row or from a holder
 * producer, through the cached holder. No validity bits are kept. Writes should stop when isFull
 * reports the capacity is reached. finish then records the bytes used and the value count.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.NonNullableIntVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.holders.UInt4Holder;

import sun.misc.Unsafe;

public class UInt4Writer implements ValueWriter {

    // underlying vector
    private final NonNullableIntVector vector;

    // cached holder used for transient usage
    private final UInt4Holder holder;

    // expected number of values
    private final int valueCount;

    // left-most address of the current block
    private final long startAddress;

    // next address to be written
    private long nextAddress;

    // next index to be consumed
    private int index = 0;

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    public UInt4Writer(NonNullableIntVector vector) {
        this.vector = vector;
        this.holder = new UInt4Holder();
        // Both addresses start at the buffer start, so their difference at finish is the number of
        // bytes written.
        this.startAddress = this.nextAddress = vector.getVector().getDataBufferAddress();
        this.valueCount = vector.getCapacity();
    }

    @Override
    public void writeFrom(VectorAccessor producer, int index) {
        // Checked before the producer fills the holder, so an overfull write is caught before any
        // memory is touched.
        checkBounds();

        producer.getUInt4(index, holder);
        UNSAFE.putInt(nextAddress, holder.value);
        nextAddress += Integer.BYTES;
        this.index += 1;
    }

    @Override
    public void writeFrom(UnsignedHolderWriter producer) throws IOException {
        checkBounds();

        producer.write(holder);
        UNSAFE.putInt(nextAddress, holder.value);
        nextAddress += Integer.BYTES;
        index += 1;
    }

    /**
     * Runs only with assertions enabled. It requires index below capacity, a live buffer, and 4
     * free bytes at the cursor.
     */
    private void checkBounds() {
        assert index < valueCount;
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
        assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + 4l : "Buffer capacity should be big enough to write the incoming data.";
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        // Ten values give 40 bytes. The count is wrapped in a new AtomicLong because that is the
        // type the setter takes.
        vector.setSizeInBytes(new AtomicLong(nextAddress - startAddress));
        vector.setValueCount(index);
    }
}
