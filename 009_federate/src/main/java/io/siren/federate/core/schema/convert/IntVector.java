/*
 * Reads a column of 4-byte ints in one of two ways: by index through getValue, or in order through
 * a stream reader whose seek skips to the byte position of the requested value.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;

/**
 * Column value consisting of integers
 *
 */
public class IntVector extends BufferedVector {

  public IntVector(String label, ByteView bytes) {
    super(label, bytes);
  }

  @Override
  public int getValueCount() {
    // A 12-byte buffer holds 3 ints; trailing bytes past a multiple of 4 are not counted.
    return buffer.capacity() >>> 2;
  }

  @Override
  public ValueIterator iterator() {
    return new IntReader();
  }

  @Override
  public long getValue(Cursor cursor) {
    return buffer.getInt(cursor.index << 2);
  }

  class IntReader extends VectorReader {

    IntReader() {
      super();
    }

    @Override
    public long readValue() throws IOException {
      cursor.index++;
      return input.readInt();
    }

    @Override
    public void seek(Cursor cursor) throws IOException {
      reset();
      this.cursor.index = cursor.index;
      input.skip(this.cursor.index << 2);
    }
  }
}
