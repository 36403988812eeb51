package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Reader of a vector whose values of one width are stored back to back in a buffer.
 */
public abstract class FixedWidthReader implements Reader<Cursor> {
    protected final String label;
    protected final ByteView buffer;

    protected FixedWidthReader(String label, ByteView bytes) {
        this.label = label;
        this.buffer = bytes;
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Reads the values in order from a stream over the buffer; the cursor tells how many were read.
     */
    abstract class FixedWidthAccessor implements Reader.Accessor<Cursor> {
        protected final Cursor currentCursor = new Cursor();
        protected final StreamInput reader = buffer.streamInput();
        private final int valueCount = getValueCount();

        @Override
        public boolean hasNext() {
            return currentCursor.index < valueCount;
        }

        @Override
        public Cursor current() {
            return currentCursor;
        }

        @Override
        public void reset() throws IOException {
            reader.reset();
            currentCursor.index = 0;
        }
    }
}
