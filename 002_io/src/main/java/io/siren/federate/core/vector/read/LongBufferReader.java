/*
 * Reads packed 8-byte longs, either at an absolute byte offset (index times 8) or in sequence
 * through an accessor whose cursor counts the values read.
 */
package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;

public class LongBufferReader extends FixedWidthReader {
    public LongBufferReader(String label, ByteView bytes) {
        super(label, bytes);
    }

    @Override
    public int getValueCount() {
        // Only whole longs count, so 20 bytes gives 20 >>> 3 = 2 values.
        return buffer.capacity() >>> 3;
    }

    @Override
    public Reader.Accessor createAccessor() {
        return new LongAccessor();
    }

    @Override
    public long valueAt(Cursor cursor) {
        return buffer.getLong(cursor.index << 3);
    }

    class LongAccessor extends FixedWidthAccessor {

        @Override
        public long readValue() throws IOException {
            currentCursor.index++;
            return reader.readLong();
        }

        @Override
        public void seek(Cursor cursor) throws IOException {
            reset();
            currentCursor.index = cursor.index;
            // After reset(), this skips index times 8 bytes, so index 3 skips 24.
            reader.skip(currentCursor.index << 3);
        }
    }
}
