/*
 * Fixed-size LongSequence backed by a plain array; slots read 0 until set, and the size never
 * changes after construction.
 */
package io.siren.federate.core.tuple;

public class LongArraySequence extends AbstractLongSequence {
    private final long[] values;

    public LongArraySequence(int size) {
        values = new long[size];
    }

    public void set(int index, long value) {
        values[index] = value;
    }

    @Override
    public long get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
