/*
 * Reads packed 4-byte ints, either at an absolute byte offset (index times 4) or in sequence
 * through an accessor whose cursor counts the values read.
 */
package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;

public class IntBufferReader extends FixedWidthReader {
    public IntBufferReader(String label, ByteView bytes) {
        super(label, bytes);
    }

    @Override
    public int getValueCount() {
        // Only whole ints count, so 42 bytes gives 42 >>> 2 = 10 values.
        return buffer.capacity() >>> 2;
    }

    @Override
    public Reader.Accessor createAccessor() {
        return new IntAccessor();
    }

    @Override
    public long valueAt(Cursor cursor) {
        return buffer.getInt(cursor.index << 2);
    }

    class IntAccessor extends FixedWidthAccessor {

        @Override
        public long readValue() throws IOException {
            currentCursor.index++;
            return reader.readInt();
        }

        @Override
        public void seek(Cursor cursor) throws IOException {
            reset();
            currentCursor.index = cursor.index;
            // The skip starts after reset(), so index 5 skips 20 bytes.
            reader.skip(currentCursor.index << 2);
        }
    }
}
