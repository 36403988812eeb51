/*
 * Exposes one row as a LongSequence: slot 0 holds a key the caller supplies, and each later slot
 * is read from its secondary column at the current cursor on first access, then cached until
 * reset.
 */
package io.siren.federate.core.tuple;

import io.siren.federate.core.vector.read.Cursor;
import io.siren.federate.core.vector.read.Reader;

import org.apache.lucene.util.FixedBitSet;

public class LazyLongSequence extends AbstractLongSequence {

    private final int size;
    /**
     * Column i here supplies slot i+1, since slot 0 is the key.
     */
    private final Reader[] secondaryColumns;
    private Cursor cursor;
    private final long[] values;
    private final FixedBitSet computed;

    public LazyLongSequence(int size, Reader[] secondaryColumns) {
        this.size = size;
        this.secondaryColumns = secondaryColumns;
        this.values = new long[size];
        this.computed = new FixedBitSet(size);
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setKey(long key) {
        computed.set(0);
        values[0] = key;
    }

    @Override
    public long get(int index) {
        if (!computed.get(index)) {
            values[index] = secondaryColumns[index - 1].valueAt(cursor);
            computed.set(index);
        }
        return values[index];
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Clears the cached flags, slot 0 included, so setKey must run again before get(0); otherwise
     * get would look up column index -1.
     */
    public void reset() {
        computed.clear(0, size);
    }
}
