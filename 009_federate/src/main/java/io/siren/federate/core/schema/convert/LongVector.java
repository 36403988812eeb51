/*
 * Reads a column of 8-byte longs in one of two ways: by index through getValue, or in order
 * through a stream reader whose seek skips to the byte position of the requested value.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;

/**
 * Column value consisting of longs
 *
 */
public class LongVector extends BufferedVector {

  public LongVector(String label, ByteView bytes) {
    super(label, bytes);
  }

  @Override
  public int getValueCount() {
    return buffer.capacity() >>> 3;
  }

  @Override
  public ValueIterator iterator() {
    return new LongReader();
  }

  @Override
  public long getValue(Cursor cursor) {
    return buffer.getLong(cursor.index << 3);
  }

  class LongReader extends VectorReader {

    LongReader() {
      super();
    }

    @Override
    public long readValue() throws IOException {
      cursor.index++;
      return input.readLong();
    }

    @Override
    public void seek(Cursor cursor) throws IOException {
      reset();
      this.cursor.index = cursor.index;
      // Seeking to value 5 resets the stream and skips 40 bytes, which lands on the sixth long.
      input.skip(this.cursor.index << 3);
    }
  }
}
