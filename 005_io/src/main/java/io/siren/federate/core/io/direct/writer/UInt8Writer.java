/*
 * Writes non-nullable 64-bit values back to back into a PlainLongVector's data buffer. There are
 * four write paths: the two writeFrom overloads fill the cached holder first, while writeUInt8 and
 * writeLong take the value straight from the caller. All four share one cursor and one index, so
 * calls can be mixed. finish reports the combined byte size and count.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.PlainLongVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

public class UInt8Writer implements ValueWriter {

    // underlying vector
    private final PlainLongVector vector;

    // cached holder used for transient usage
    private final UInt8Holder holder;

    // expected number of values
    private final int valueCount;

    // left-most address of the current block
    private final long startAddress;

    // next address to be written
    private long nextAddress;

    // next index to be consumed
    private int index = 0;

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    public UInt8Writer(PlainLongVector vector) {
        this.vector = vector;
        this.holder = new UInt8Holder();
        this.startAddress = this.nextAddress = vector.getVector().getDataBufferAddress();
        this.valueCount = vector.getCapacity();
    }

    /**
     * Run before every write so that, with assertions on, writing past capacity or into a released
     * buffer fails before memory is touched.
     */
    private void checkBounds() {
        assert index < valueCount;
        assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
        assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
        // Each slot is Long.BYTES, which is 8, so the end of the next slot must fit inside the
        // buffer's capacity.
        assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + Long.BYTES :
                "Buffer capacity should be big enough to write the incoming data.";
    }

    @Override
    public void writeFrom(VectorAccessor producer, int index) {
        checkBounds();

        producer.getUInt8(index, holder);
        UNSAFE.putLong(nextAddress, holder.value);
        nextAddress += Long.BYTES;
        this.index += 1;
    }

    @Override
    public void writeFrom(UnsignedHolderWriter producer) throws IOException {
        checkBounds();

        producer.write(holder);
        UNSAFE.putLong(nextAddress, holder.value);
        nextAddress += Long.BYTES;
        index += 1;
    }


    @Override
    public void writeUInt8(UInt8Holder holder) {
        checkBounds();

        UNSAFE.putLong(nextAddress, holder.value);
        nextAddress += Long.BYTES;
        index += 1;
    }

    @Override
    public void writeLong(long value) {
        checkBounds();

        UNSAFE.putLong(nextAddress, value);
        nextAddress += Long.BYTES;
        index += 1;
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        // Three values written by any mix of paths give 24 bytes and a value count of 3.
        vector.setSizeInBytes(new AtomicLong(nextAddress - startAddress));
        vector.setValueCount(index);
    }
}
