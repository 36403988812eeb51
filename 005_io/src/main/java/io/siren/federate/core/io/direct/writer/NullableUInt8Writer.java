package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.RunLengthIntVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;

/**
 * Writes through a single reused holder into a RunLengthIntVector. Capacity is fixed at
 * construction.
 */
public class NullableUInt8Writer implements ValueWriter {

    // underlying vector
    private final RunLengthIntVector vector;

    // cached holder for transient usage
    private final NullableUInt8Holder holder;

    // total number of expected values
    private final int valueCount;

    private int index = 0;

    public NullableUInt8Writer(RunLengthIntVector vector) {
        this.vector = vector;
        this.holder = new NullableUInt8Holder();
        this.valueCount = vector.getValueCapacity();
    }

    /**
     * The parameter index is the producer's position; this.index is where the value lands in the
     * vector.
     */
    @Override
    public void writeFrom(VectorAccessor producer, int index) {
        // The holder is reused across calls, so setSafe must take its value before the next write
        // overwrites it.
        producer.setNullableUInt8(index, holder);

        // the holder's value is written to the vector right away
        vector.setSafe(this.index++, holder);
    }

    @Override
    public void writeFrom(UnsignedHolderWriter producer) throws IOException {
        producer.write(holder);

        // the holder's value is written to the vector right away
        vector.setSafe(index++, holder);
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        // Only the values actually written are counted, which can be fewer than the capacity.
        vector.setValueCount(index);
    }
}
