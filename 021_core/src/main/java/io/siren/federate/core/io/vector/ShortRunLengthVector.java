/*
 * Stores short values run-length encoded, keeping count and value pairs in an int array so each
 * entry, in memory and when serialized, takes 4 bytes as for int values. Appends narrow the
 * incoming value to short before comparing it with the last run, and lookups narrow the stored int
 * back. Reads, the iterator and the filter serializers all locate a position by summing run counts
 * from the first pair.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.support.ArrayResizer;
import io.siren.federate.core.support.ByteArrayCodecs;

public class ShortRunLengthVector extends AbstractRunLengthVector {
  /**
   * Even indexes are for number of values, odd are the value
   */
  private int[] encodedRuns = new int[0];
  /**
   * Held as short so comparisons happen after narrowing; appending 65537 and then 1 both narrow to
   * 1 and share a run.
   */
  private short lastValue;

  private ShortRunLengthVector(ShortRunLengthVector that) {
    super(that.valueCount);
    this.encodedRuns =  Arrays.copyOf(that.encodedRuns, that.encodedRuns.length);
    this.lastValue = that.lastValue;
  }

  ShortRunLengthVector() { }

  /**
   * Reads capacity/4 ints, so an 8-byte buffer gives one run, whose count must equal valueCount or
   * the constructor throws.
   */
  ShortRunLengthVector(ArrowBuf arrowBuf, int valueCount) {
    super(valueCount);
    int encLength = (int)(arrowBuf.capacity() / 4);
    this.encodedRuns = new int[encLength];
    int encOffset = 0;
    while (encOffset < encLength) {
      encodedRuns[encOffset] = arrowBuf.getInt(encOffset * 4);
      encOffset++;
    }
    validateRuns(encodedRuns, valueCount);
  }

  @Override
  public VectorType getType() {
    return VectorType.SHORT;
  }

  @Override
  public long getBufferSize() {
    return encodedRuns.length * 4;
  }

  @Override
  public void writeValue(int index, ValueHolder holder) {
    writeNullableUInt8(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
    append(index, holder.isSet, holder.value);
  }

  /**
   * Position is ignored and values are appended in call order; appending 2, 2, 3 yields [2,2,1,3].
   */
  @Override
  public void append(int index, int isSet, long value) {
    assert isSet > 0;
    if (encodedRuns.length == 0 || lastValue != (short) value) {
      lastValue = (short)value;
      encodedRuns = ArrayResizer.grow(encodedRuns, encodedRuns.length + 2);
      encodedRuns[encodedRuns.length - 2] = 0;
      // Stored sign-extended into the int slot, so a short of -1 is kept as -1.
      encodedRuns[encodedRuns.length - 1] = lastValue;
    }
    encodedRuns[encodedRuns.length - 2] += 1;
  }

  @Override
  public void writeUInt2(int index, UInt2Holder holder) {
    // The char value from the unsigned holder is narrowed to short, so 65535 is stored and
    // compared as -1.
    if (encodedRuns.length == 0 || this.lastValue != (short)holder.value) {
      this.lastValue = (short)holder.value;
      encodedRuns = ArrayResizer.grow(encodedRuns, encodedRuns.length + 2);
      encodedRuns[encodedRuns.length - 2] = 0;
      encodedRuns[encodedRuns.length - 1] = lastValue;
    }
    encodedRuns[encodedRuns.length - 2] += 1;
  }

  @Override
  public void readValue(int index, ValueHolder holder) {
    readNullableUInt8(index, (NullableUInt8Holder) holder);
  }

  /**
   * Widens the short to long with its sign, so a stored -1 reads back as -1.
   */
  @Override
  public void readNullableUInt8(int index, NullableUInt8Holder holder) {
    holder.isSet = 1;
    holder.value = valueAt(index);
  }

  /**
   * Casting to char gives the unsigned 16-bit view, so a stored -1 comes back as 65535.
   */
  @Override
  public void getUInt2(int index, UInt2Holder holder) {
    holder.value = (char)valueAt(index);
  }

  /**
   * With runs [2,2,1,3], index 2 is not below the first sum 2 but is below 3, so 3 is returned;
   * indexes at or past the total throw.
   */
  private short valueAt(int index) {
    int sum = 0;
    int offset = 0;
    while (offset < encodedRuns.length) {
      sum += encodedRuns[offset];
      if (index < sum) {
        return (short)encodedRuns[offset + 1];
      }
      offset += 2;
    }
    throw new IllegalArgumentException("Unable to get element at index " + index);
  }

  /**
   * Gives the runs to a copied vector and clears this vector's reference to them.
   */
  @Override
  public ArrowVectorWrapper transfer(BufferAllocator allocator) {
    ensureOpen();
    ensureReadable();
    ArrowVectorWrapper newVec = new ShortRunLengthVector(this);
    encodedRuns = null;
    return newVec;
  }

  public ArrowVectorWrapper duplicate(BufferAllocator allocator) {
    ensureOpen();
    ensureReadable();
    return new ShortRunLengthVector(this);
  }

  /**
   * Positions in filter from offset for len entries are matched to runs in one forward pass, so
   * they must be ascending; null or full-length filters write the stored runs as they are.
   */
  @Override
  public VectorSerializer filter(int[] filter, int offset, int len) {
    if (filter == null || len == this.size()) {
      return new VectorSerializer() {
        @Override
        public long getSerializedSize(boolean isFirst) {
          return encodedRuns.length * 4;
        }
        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
          if (field == 0) {
            byte[] bytesHolder = new byte[4];
            for (int encodedValue : encodedRuns) {
              ByteArrayCodecs.putInt(encodedValue, bytesHolder, 0);
              out.writeBytes(bytesHolder, 0, 4);
            }
          } else {
            throw new IllegalArgumentException();
          }
        }
      };
    }
    return new VectorSerializer() {
      @Override
      public long getSerializedSize(boolean isFirst) {
        int size = 0;
        int i = 0; // index to filter
        int sum = 0; // cumulated offset
        int encodedOffset = 0;
        // Stops early once all positions are placed; for [2,2,1,3] and positions [0,1] only the
        // first run is hit, giving 2 entries and 8 bytes.
        while (encodedOffset < encodedRuns.length && i < len) {
          sum += encodedRuns[encodedOffset];
          if (filter[offset + i] < sum) {
            size += 2;
            ++i;
            while (i < len && filter[offset + i] < sum) {
              ++i;
            }
          }
          encodedOffset += 2;
        }
        if (i < len) {
          throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);
        }
        return size * 4;
      }
      @Override
      public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        if (field == 0) {
          // Pairs of selected count and run value take 8 bytes, so the example above writes the
          // single pair (2,2).
          byte[] bytesHolder = new byte[8];
          int i = 0; // index to filter
          int sum = 0; // cumulated offset
          int encodedOffset = 0;
          while (encodedOffset < encodedRuns.length && i < len) {
            sum += encodedRuns[encodedOffset];
            if (filter[offset + i] < sum) {
              ++i;
              int count = 1;
              while (i < len && filter[offset + i] < sum) {
                ++i;
                ++count;
              }
              ByteArrayCodecs.putInt(count, bytesHolder, 0);
              ByteArrayCodecs.putInt(encodedRuns[encodedOffset + 1], bytesHolder, 4);
              out.writeBytes(bytesHolder, 0, 8);
            }
            encodedOffset += 2;
          }
          // Any position left once the runs are exhausted lies past the vector's end.
          if (i < len) {
            throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);
          }
        } else {
          throw new IllegalArgumentException();
        }
      }
    };
  }

  @Override
  public ArrowVectorWrapper.VectorIterator getIterator() {
    return new ShortRunIterator();
  }

  @Override
  public Object copy(BufferAllocator allocator) {
    return duplicate(allocator);
  }

  /**
   * Yields one shared holder marked as set, refilled by a valueAt walk for each index.
   */
  private class ShortRunIterator extends ValueIteratorBase {
    private final NullableUInt8Holder holder = new NullableUInt8Holder();
    ShortRunIterator() {
      super(ShortRunLengthVector.this.valueCount);
      holder.isSet = 1;
    }
    @Override
    public NullableUInt8Holder next() {
      holder.value = ShortRunLengthVector.this.valueAt(currentIndex++);
      return holder;
    }
  }
}
