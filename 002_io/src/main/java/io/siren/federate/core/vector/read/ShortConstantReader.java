/*
 * Reads a column whose values are all one short, stored right after the 4-byte count. The short is
 * read once at construction and returned, widened to long, for every index, with no further access
 * to the bytes.
 */
package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;
import java.util.List;

import org.elasticsearch.core.Assertions;

public class ShortConstantReader extends ValueReader {
    private final short value;

    public ShortConstantReader(String label, ByteView bytes) {
        super(label, bytes);
        // the value follows the 4-byte value count
        value = bytes.getShort(4);
    }

    public ShortConstantReader(String label, List<ByteView> byteBuffers) {
        super(label, byteBuffers);
        value = byteBuffers.get(0).getShort(4);
        if (Assertions.ENABLED) {
            for (ByteView byteBuffer : byteBuffers) {
                // The check runs only with assertions enabled: every buffer, the first included,
                // must hold the same short at offset 4.
                assert value == byteBuffer.getShort(4);
            }
        }
    }

    @Override
    public Reader.Accessor createAccessor() {
        return new ShortConstantAccessor();
    }

    @Override
    public long valueAt(Cursor cursor) {
        if (cursor.index < valueCount)
            return value;
        throw new IndexOutOfBoundsException();
    }

    class ShortConstantAccessor extends ValueAccessor {

        @Override
        public long readValue() throws IOException {
            // The cursor advances without being compared to valueCount.
            currentCursor.index++;
            return value;
        }
    }
}
