/*
 * Base for columns whose rows carry no per-value data. It reads a row count from the first 4 bytes
 * of each buffer. Its reader only moves an index, which the constant subclasses pair with one
 * stored value.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;

/**
 * Column value of fixed width, with no per value storage
 *
 */
public abstract class FixedWidthVector extends AbstractNamedVector<Cursor> {

  protected ByteView buffer;
  protected final int valueCount;

  public FixedWidthVector(String label, ByteView bytes) {
    super(label);
    this.buffer = bytes;
    this.valueCount = bytes.getInt(0);
  }

  public FixedWidthVector(String label, List<ByteView> byteBuffers) {
    super(label);
    // Counts are summed across buffers, so buffers counting 2 and 5 give 7 rows.
    this.valueCount = byteBuffers.stream()
        .mapToInt(byteBuffer -> byteBuffer.getInt(0))
        .sum();
  }

  @Override
  public int getValueCount() {
    return valueCount;
  }

  abstract class FixedWidthReader implements ValueIterator<Cursor> {
    protected final Cursor cursor = new Cursor();
    int valueCount;

    FixedWidthReader() {
      valueCount = getValueCount();
    }

    @Override
    public boolean hasNext() {
      return cursor.index < valueCount;
    }

    @Override
    public Cursor current() {
      return cursor;
    }

    @Override
    public void seek(Cursor cursor) throws IOException {
      // Seeking only copies the index, because there is no stream position to move with it.
      reset();
      this.cursor.index = cursor.index;
    }

    @Override
    public void reset() throws IOException {
      cursor.index = 0;
    }
  }
}
