package io.siren.federate.core.schema.convert;

import java.io.IOException;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A vector backed by a single buffer.
 *
 */
public abstract class BufferedVector extends AbstractNamedVector<Cursor> {

  protected ByteView buffer;

  public BufferedVector(String label, ByteView bytes) {
    super(label);
    this.buffer = bytes;
  }

  /**
   * A sequential reader over the buffer. cursor.index counts values read, not bytes, and
   * valueCount is fixed when the reader is created.
   */
  abstract class VectorReader implements ValueIterator<Cursor> {
    protected final StreamInput input;
    protected final Cursor cursor = new Cursor();
    int valueCount;

    VectorReader() {
      this.valueCount = getValueCount();
      input = buffer.streamInput();
    }

    @Override
    public boolean hasNext() {
      return cursor.index < valueCount;
    }

    public Cursor getCursor() {
      return cursor;
    }

    @Override
    public void reset() throws IOException {
      // Cursor and stream are rewound together so the position keeps matching the stream offset.
      cursor.index = 0;
      input.reset();
    }

    @Override
    public Cursor current() {
      return getCursor();
    }
  }
}
