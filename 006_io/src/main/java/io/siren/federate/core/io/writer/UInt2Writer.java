/*
 * Appends 16-bit values to a UInt2Writable vector one at a time. Each source is turned into a
 * single reused UInt2Holder and handed to the vector at the next index. The writer does no bounds
 * checking itself. isFull compares that index with the value count read at construction, and
 * finish sets the vector's value count to the index.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.Producer;
import io.siren.federate.core.io.vector.UInt2Writable;
import io.siren.federate.core.io.vector.VectorReader;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;

public class UInt2Writer implements FieldWriter {
    private final UInt2Writable vector;
    private final UInt2Holder holder;
    private final int valueCount;
    private int index  = 0;

    public UInt2Writer(UInt2Writable vector) {
        this.vector = vector;
        this.holder = new UInt2Holder();
        this.valueCount = vector.getValueCount();
    }

    @Override
    public void write(Producer producer, int readIndex) {
        producer.read(readIndex, holder);
        vector.write(index++, holder);
    }

    @Override
    public void write(VectorReader producer) throws IOException {
        producer.readShort(holder);
        vector.write(index++, holder);
    }

    /**
     * The caller's holder is passed straight through. The parameter shadows the field, so the
     * reused holder is left untouched.
     */
    @Override
    public void write(UInt2Holder holder) throws IOException {
        vector.write(index++, holder);
    }

    @Override
    public void writeShort(short val) throws IOException {
        // The cast keeps all 16 bits, so a short of -1 is stored as 65535 in the unsigned holder.
        holder.value = (char) val;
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
