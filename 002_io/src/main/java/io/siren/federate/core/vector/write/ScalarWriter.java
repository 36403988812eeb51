/*
 * Stores a single-valued column as one value plus a count, instead of a buffer of repeats. The
 * first value written or merged is kept, and every later write only raises the count. The typed
 * holders narrow the value and serialize the count and the value into a small heap array.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.util.ByteReader;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;

/**
 * Holds a single repeated value; it is serialized as the value count (an int) followed by the value.
 */
public abstract class ScalarWriter implements BufferColumn<ScalarWriter> {
    private boolean set = false;
    private int count = 0;

    protected int getCount() {
        return count;
    }

    /**
     * Writing 7 three times leaves value 7 and count 3. With assertions enabled, a different later
     * value fails the check, and because the comparison uses the narrowed value, an IntHolder
     * given a value beyond int range fails it too.
     */
    @Override
    public void writeValue(long value) {
        if (!set) {
            setValue(value);
            set = true;
        }
        count++;
        assert getValue() == value;
    }

    @Override
    public void merge(ScalarWriter vector) {

        // Merging an empty writer adds nothing, while an empty receiver adopts the other writer's
        // value. Counts add, so 2 + 3 gives 5.
        if (!vector.set)
            return;
        if (!set) {
            setValue(vector.getValue());
            set = true;
        }
        count = count + vector.count;
        assert getValue() == vector.getValue();
    }

    protected abstract void setValue(long value);

    protected abstract long getValue();

    /**
     * There is nothing to free, because the data is held in fields.
     */
    @Override
    public void release() {

    }

    public static class IntHolder extends ScalarWriter {
        private int value;

        @Override
        public ByteView toByteBuf() {
            // A 4-byte count is followed by the 4-byte int at offset 4, where IntConstantReader
            // reads it.
            byte[] bytes = new byte[8];
            ByteReader.putInt(getCount(), bytes, 0);
            ByteReader.putInt(value, bytes, 4);
            return new ByteRefBuffer(bytes);
        }

        @Override
        protected void setValue(long value) {
            this.value = (int) value;
        }

        @Override
        protected long getValue() {
            return value;
        }
    }

    public static class LongHolder extends ScalarWriter {
        private long value;

        @Override
        public ByteView toByteBuf() {
            // A 4-byte count is followed by the 8-byte long at offset 4.
            byte[] bytes = new byte[12];
            ByteReader.putInt(getCount(), bytes, 0);
            ByteReader.putLong(value, bytes, 4);
            return new ByteRefBuffer(bytes);
        }

        @Override
        protected void setValue(long value) {
            this.value = value;
        }

        @Override
        protected long getValue() {
            return value;
        }
    }

    public static class ShortHolder extends ScalarWriter {
        private short value;

        @Override
        public ByteView toByteBuf() {
            // A 4-byte count is followed by the 2-byte short at offset 4.
            byte[] bytes = new byte[6];
            ByteReader.putInt(getCount(), bytes, 0);
            ByteReader.putShort(value, bytes, 4);
            return new ByteRefBuffer(bytes);
        }

        @Override
        protected void setValue(long value) {
            this.value = (short) value;
        }

        @Override
        protected long getValue() {
            return value;
        }
    }
}
