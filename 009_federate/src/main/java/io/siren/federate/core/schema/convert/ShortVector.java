/*
 * Reads a column of 2-byte shorts, widened to long, in one of two ways: by index through getValue,
 * or in order through a stream reader whose seek skips to the byte position of the requested
 * value.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column value consisting of shorts, 2 byte values
 *
 */
public class ShortVector extends BufferedVector {

  private final static Logger LOGGER = LoggerFactory.getLogger(ShortVector.class);

  public ShortVector(String label, ByteView bytes) {
    super(label, bytes);
  }

  @Override
  public int getValueCount() {
    // A 10-byte buffer holds 5 shorts.
    return buffer.capacity() >>> 1;
  }

  @Override
  public ValueIterator iterator() {
    return new ShortReader();
  }

  @Override
  public long getValue(Cursor cursor) {
    return buffer.getShort(cursor.index << 1);
  }

  class ShortReader extends VectorReader {

    ShortReader() {
      super();
    }

    @Override
    public long readValue() throws IOException {
      cursor.index++;
      return input.readShort();
    }

    @Override
    public void seek(Cursor cursor) throws IOException {
      reset();
      this.cursor.index = cursor.index;
      // Seeking to value 3 skips 6 bytes from the start of the reset stream.
      input.skip(this.cursor.index << 1);
    }
  }
}
