/*
 * Writes nullable 32-bit values into a NullableIntVector's data buffer, one row per call, in
 * order. Each writeFrom has the producer fill the cached holder, then writeValue stores it. For a
 * set value it sets the validity bit and writes the int. It moves the address and index by one
 * slot whether or not the value is set. Callers should stop once isFull is true, then call finish
 * to record how many rows were written.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.NullableIntVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class NullableUInt4Writer implements ValueWriter {

    private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

    private final NullableIntVector vector;

    private final int valueCount;

    private final FixedBitSet validityBits;

    private final NullableUInt4Holder holder;

    private final long startAddress;

    // next address to be written
    private long nextAddress;

    // next index to be consumed
    private int index = 0;

    public NullableUInt4Writer(NullableIntVector vector) {
        this.vector = vector;
        this.valueCount = vector.getCapacity();
        // Bits are set on the object the vector returns; this writer does not copy them anywhere
        // itself.
        this.validityBits = vector.getNullBits();
        this.holder = new NullableUInt4Holder();
        this.startAddress = this.nextAddress = vector.getVector().getDataBufferAddress();
    }

    @Override
    public void writeFrom(VectorAccessor producer, int index) {
        producer.setNullableUInt4(index, holder);
        writeValue();
    }

    @Override
    public void writeFrom(UnsignedHolderWriter producer) throws IOException {
        producer.write(holder);
        writeValue();
    }

    private void writeValue() {
        checkBounds();

        if (holder.isSet == 1) {
            validityBits.set(index);
            // Null rows leave the 4 data bytes untouched, so they keep whatever the buffer held
            // before.
            UNSAFE.putInt(nextAddress, holder.value);
        }
        // For [7, null, 9], bytes 0..3 hold 7, bytes 4..7 are skipped, bytes 8..11 hold 9, and
        // index ends at 3.
        nextAddress += Integer.BYTES;
        index += 1;
    }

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
        // The value count is the number of rows written, which can be less than the capacity used
        // for isFull.
        vector.setValueCount(index);
    }
}
