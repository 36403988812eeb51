package io.siren.federate.core.schema.convert;

import java.io.IOException;

import io.siren.federate.core.schema.buffer.BufferView;

/**
 * Column value consisting of integers
 *
 */
public class IntVector extends BufferedVector {

  public IntVector(String label, BufferView bytes) {
    super(label, bytes);
  }

  @Override
  public int getValueCount() {
    // Four bytes per value, with trailing bytes ignored. For example, 10 bytes give 2 values.
    return buffer.length() >>> 2;
  }

  @Override
  public ValueIterator iterator() {
    return new IntReader();
  }

  @Override
  public long getValue(Cursor cursor) {
    // Random access by cursor, which does not move any reader.
    return buffer.getInt(cursor.position << 2);
  }

  class IntReader extends VectorReader {

    IntReader() {
      super();
    }

    @Override
    public long readValue() throws IOException {
      cursor.position++;
      return input.readInt();
    }

    @Override
    public void seek(Cursor cursor) throws IOException {
      reset();
      this.cursor.position = cursor.position;
      // Skips position * 4 bytes from the start. For example, position 3 skips 12 bytes.
      input.skip(this.cursor.position << 2);
    }
  }
}
