/*
 * Holds 16-bit integer values that are never null in a ShortStorageVector, and exchanges them
 * through NullableUInt8Holder with isSet always 1. The vector is either created empty or loaded
 * from a received buffer that must hold exactly 2 bytes per value. transfer and splitNew hand the
 * storage to a new ShortVector through the private copy constructor. filter returns a FieldWriter
 * that writes either the whole data buffer or only the selected rows, with no bitmap in either
 * case.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.io.accessor.ShortReader;
import io.siren.federate.core.util.ArrowBuffers;

public class ShortVector extends VectorWrapper<ShortStorageVector> {
  private ShortVector(ShortVector that, ShortStorageVector vector) {
    super(that, vector);
  }

  public ShortVector(Field field, BufferAllocator allocator) {
    super(new ShortStorageVector(field, allocator));
  }

  /**
   * Package-private loader: capacity is set to valueCount and the buffer is checked before the
   * storage takes it.
   */
  ShortVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    this(field, allocator);
    this.capacity = valueCount;
    validateBuffer(arrowBuf, valueCount);
    vector.loadBuffer(valueCount, arrowBuf);
  }

  private void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
    // For 100 values the buffer must hold exactly 200 readable bytes; one byte more or less throws
    // before anything is loaded.
    int expectedSize = valueCount * 2;
    if (arrowBuf.readableBytes() != expectedSize) {
      throw new ElasticsearchException("Invalid arrowBuf size for short values: expected {} bytes for {} values but got {} bytes", expectedSize, valueCount, arrowBuf.readableBytes());
    }
  }

  @Override
  public VectorType getVectorType() {
    return VectorType.SHORT;
  }

  @Override
  protected int valueCountForBytes(int capacity) {
    // Converts bytes to values at 2 bytes each, never below 2 values: 7 bytes gives 3 values, and
    // 0 bytes gives 2.
    return capacity < 2 ? 2 : capacity / 2;
  }

  @Override
  public long getBufferSize() {
    // 2 bytes per value with no validity bitmap, so 10 values take 20 bytes.
    return 2L * size();
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    // Nulls cannot be stored. When assertions are disabled, a holder with isSet 0 still has its
    // value written.
    assert isSet > 0;
    // Only the low 16 bits survive: 40000 becomes -25536 and 65537 becomes 1.
    vector.set(index, (short) (int) value);
  }

  @Override
  public void setSafe(int index, NullableUInt8Holder holder) {
    setValue(index, holder.isSet, holder.value);
  }

  @Override
  public void getValue(int index, ValueHolder holder) {
    getValue(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void getValue(int index, NullableUInt8Holder holder) {
    // Every entry counts as present, so isSet is 1 whatever the index.
    holder.isSet = 1;
    holder.value = vector.get(index);
  }

  @Override
  public ValueVector transfer(BufferAllocator allocator) {
    checkNotTransferred();
    checkNotClosed();
    // Marked so the source cannot be transferred again after its buffers have moved.
    transferred = true;
    TransferPair transfer = vector.getTransferPair(allocator);
    transfer.transfer();
    return new ShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public ValueVector splitNew(BufferAllocator allocator) {
    checkNotTransferred();
    checkNotClosed();
    TransferPair transfer = vector.getTransferPair(allocator);
    // Splits the whole range into a vector under the given allocator. This vector is not flagged
    // and stays usable.
    transfer.splitAndTransfer(0, vector.getValueCount());
    return new ShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public FieldWriter filter(int[] filter, int offset, int len) {
    // With no filter, or a filter that keeps every row, the stored data buffer is written as it
    // is.
    if (filter == null || len == size()) {
      return new FieldWriter() {
        @Override
        public long getSizeInBytes(boolean isFirst) {
          return getBufferSize();
        }

        @Override
        public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
          if (field == 0) {
            // Writes the raw data buffer as stored; its size is the one reported by getSizeInBytes.
            ArrowBuffers.writeBuffer(vector.getDataBuffer(), out);
          } else {
            throw new IllegalArgumentException();
          }
        }
      };
    }
    // For a partial filter only len rows are written, at 2 bytes each, so 4 selected rows report 8
    // bytes.
    return new FieldWriter() {
      @Override
      public long getSizeInBytes(boolean isFirst) {
        return 2L * len;
      }

      @Override
      public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
        if (field == 0) {
          // Passes the filter, offset and len to writeShorts along with a ShortReader over this
          // vector.
          PackedVectorWriter.writeShorts(new ShortReader(ShortVector.this), filter, offset, len, out);
        } else {
          throw new IllegalArgumentException();
        }
      }
    };
  }

  @Override
  public ValueVector.HolderIterator newIterator() {
    return new Reader();
  }

  /**
   * isSet is set once, since every entry is present. The same holder is returned by every
   * nextHolder(), so copy the value before advancing.
   */
  class Reader extends BaseIterator {
    private final NullableUInt8Holder holder = new NullableUInt8Holder();

    Reader() {
      super(size());
      holder.isSet = 1;
    }

    @Override
    public NullableUInt8Holder nextHolder() {
      // Reads the storage directly instead of going through getValue, because isSet never changes.
      holder.value = vector.get(position++);
      return holder;
    }
  }
}
