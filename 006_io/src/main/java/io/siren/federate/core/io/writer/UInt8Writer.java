/*
 * Appends 64-bit longs to a UInt8Writable vector through the vector's own write method, one value
 * per call at an increasing index. Sources that are not already holders go through a reused
 * UInt8Holder. The writer does no bounds checking itself. isFull compares the index with the value
 * count read at construction, and finish sets the vector's value count to that index.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.Producer;
import io.siren.federate.core.io.vector.UInt8Writable;
import io.siren.federate.core.io.vector.VectorReader;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt8Holder;

public class UInt8Writer implements FieldWriter {
    private final UInt8Writable vector;
    private final UInt8Holder holder;
    private final int valueCount;
    private int index  = 0;

    public UInt8Writer(UInt8Writable vector) {
        this.vector = vector;
        this.holder = new UInt8Holder();
        this.valueCount = vector.getValueCount();
    }

    @Override
    public void write(Producer producer, int readIndex) {
        producer.read(readIndex, holder);
        vector.write(index++, holder);
    }

    @Override
    public void write(VectorReader producer) throws IOException {
        producer.readLong(holder);
        vector.write(index++, holder);
    }

    /**
     * The caller's holder is passed straight through. The parameter shadows the field, so the
     * reused holder is left untouched.
     */
    @Override
    public void write(UInt8Holder holder) {
        vector.write(index++, holder);
    }

    @Override
    public void writeLong(long val) throws IOException {
        holder.value = val;
        vector.write(index++, holder);
    }

    @Override
    public boolean isFull() {
        return index >= valueCount;
    }

    @Override
    public void finish() {
        vector.setValueCount(index);
    }
}
