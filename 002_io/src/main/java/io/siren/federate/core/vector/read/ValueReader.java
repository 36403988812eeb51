package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;
import java.util.List;

/**
 * Reader of a vector that holds one value for all its positions: a buffer starts with the 4-byte
 * value count, followed by the value.
 */
public abstract class ValueReader implements Reader<Cursor> {
    protected final String label;
    protected final int valueCount;

    protected ValueReader(String label, ByteView bytes) {
        this.label = label;
        this.valueCount = bytes.getInt(0);
    }

    /**
     * The value counts of all the buffers add up.
     */
    protected ValueReader(String label, List<ByteView> byteBuffers) {
        this.label = label;
        this.valueCount = byteBuffers.stream().mapToInt(byteBuffer -> byteBuffer.getInt(0)).sum();
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public int getValueCount() {
        return valueCount;
    }

    /**
     * There is nothing to read from the buffer, so seeking only moves the cursor.
     */
    abstract class ValueAccessor implements Reader.Accessor<Cursor> {
        protected final Cursor currentCursor = new Cursor();

        @Override
        public boolean hasNext() {
            return currentCursor.index < valueCount;
        }

        @Override
        public Cursor current() {
            return currentCursor;
        }

        @Override
        public void seek(Cursor cursor) throws IOException {
            currentCursor.index = cursor.index;
        }

        @Override
        public void reset() throws IOException {
            currentCursor.index = 0;
        }
    }
}
