/*
 * Serves every row as one stored short, widened to long on return, so rows need no per-value
 * storage. Random access and the reader give that value for any index below the value count.
 */
package io.siren.federate.core.schema.convert;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.vector.read.Cursor;
import org.elasticsearch.core.Assertions;

/**
 * Given all values in a vector are the same number, this vector serves as a shallow representation
 *
 */
public class ConstantShortVector extends FixedWidthVector {

  private final short constantValue;

  public ConstantShortVector(String label, ByteView bytes) {
    super(label, bytes);
    // The short sits at byte offset 4, after the 4-byte count that FixedWidthVector reads at
    // offset 0.
    this.constantValue = bytes.getShort(4);
  }

  public ConstantShortVector(String label, List<ByteView> byteBuffers) {
    super(label, byteBuffers);
    this.constantValue = byteBuffers.get(0).getShort(4);
    if (Assertions.ENABLED) {
      // only with assertions enabled, this is expensive
      for (ByteView byteBuffer : byteBuffers) {
        assert constantValue == byteBuffer.getShort(4);
      }
    }
  }

  @Override
  public ValueIterator iterator() {
    return new ConstantShortReader();
  }

  @Override
  public long getValue(Cursor cursor) {
    if (cursor.index < valueCount) {
      // A negative short such as -5 comes back as the long -5, because widening keeps the sign.
      return constantValue;
    }
    throw new IndexOutOfBoundsException();
  }

  class ConstantShortReader extends FixedWidthReader {

    ConstantShortReader() {
      super();
    }

    @Override
    public long readValue() throws IOException {
      cursor.index++;
      return constantValue;
    }
  }
}
