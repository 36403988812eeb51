/*
 * Reads packed 2-byte shorts widened to long, either at an absolute byte offset (index times 2) or
 * in sequence through an accessor whose cursor counts the values read.
 */
package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortBufferReader extends FixedWidthReader {
    private static final Logger logger = LoggerFactory.getLogger(ShortBufferReader.class);

    public ShortBufferReader(String label, ByteView bytes) {
        super(label, bytes);
    }

    @Override
    public int getValueCount() {
        // Only whole shorts count, so 9 bytes gives 9 >>> 1 = 4 values.
        return buffer.capacity() >>> 1;
    }

    @Override
    public Reader.Accessor createAccessor() {
        return new ShortAccessor();
    }

    @Override
    public long valueAt(Cursor cursor) {
        return buffer.getShort(cursor.index << 1);
    }

    class ShortAccessor extends FixedWidthAccessor {

        @Override
        public long readValue() throws IOException {
            // The index moves before the read, so it counts the values already consumed.
            currentCursor.index++;
            return reader.readShort();
        }

        @Override
        public void seek(Cursor cursor) throws IOException {
            reset();
            currentCursor.index = cursor.index;
            // After reset(), index 7 skips 14 bytes.
            reader.skip(currentCursor.index << 1);
        }
    }
}
