/*
 * Holds 16-bit integer values that may be null, pairing a ShortStorageVector for the values with
 * the notNullBits set that marks which indexes hold a value. Values move in and out through
 * NullableUInt8Holder: setValue sets the bit and stores the value narrowed to a short, and
 * getValue checks the bit before filling the value. transfer and splitNew hand the storage to a
 * new vector built with the private copy constructor. filter returns a FieldWriter that serializes
 * the bitmap with either every row or only the selected rows.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.io.accessor.ShortReader;

public class NullableShortVector extends NullableVector<ShortStorageVector> {
  private NullableShortVector(NullableShortVector that, ShortStorageVector vector) {
    // The copy shares the validity bits of that; they are not duplicated.
    super(that, vector);
  }

  public NullableShortVector(Field field, BufferAllocator allocator) {
    super(new ShortStorageVector(field, allocator));
  }

  public NullableShortVector(Field field, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    this(field, allocator);
    this.capacity = valueCount;
    // The validity bits come first in the buffer, followed by the 2-byte values.
    this.notNullBits = BitPackedVectorBase.BitPacker.readBitSet(getClass().getSimpleName(), vector, arrowBuf, valueCount);
  }

  @Override
  public VectorType getVectorType() {
    return VectorType.SHORT;
  }

  @Override
  protected int valueCountForBytes(int capacity) {
    // Turns a byte capacity into a value count at 2 bytes per short, with a floor of 2 values: 10
    // bytes gives 5 values, and 1 byte gives 2.
    return capacity < 2 ? 2 : capacity / 2;
  }

  @Override
  public long getBufferSize() {
    int valueCount = size();
    // The size is 2 bytes per value plus the validity bitmap; for 10 values that is 20 bytes plus
    // ValidityBitmap.sizeInBytes(10).
    return valueCount * 2L + ValidityBitmap.sizeInBytes(valueCount);
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    // The cast throws ClassCastException for any holder that is not a NullableUInt8Holder.
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    // A null entry sets no bit and writes no value.
    if (isSet > 0) {
      notNullBits.set(index);
      // Only the low 16 bits of the long are kept, so 65537 is stored as 1 and 40000 as -25536.
      vector.set(index, (short) value);
    }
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
    if (notNullBits.get(index)) {
      holder.isSet = 1;
      holder.value = vector.get(index);
    } else {
      // The value field is left as it was, so callers must check isSet before reading it.
      holder.isSet = 0;
    }
  }

  @Override
  public ValueVector transfer(BufferAllocator allocator) {
    checkNotTransferred();
    checkNotClosed();
    // Marked so the source cannot be transferred again after its buffers have moved.
    transferred = true;
    // The source is flagged as transferred before the storage moves, so a second transfer or
    // splitNew fails in the checks above.
    TransferPair transfer = vector.getTransferPair(allocator);
    transfer.transfer();
    return new NullableShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public ValueVector splitNew(BufferAllocator allocator) {
    checkNotTransferred();
    checkNotClosed();
    // Splits the full range 0 to valueCount into a vector under the given allocator. Unlike
    // transfer, this vector is not flagged and stays usable.
    TransferPair transfer = vector.getTransferPair(allocator);
    transfer.splitAndTransfer(0, vector.getValueCount());
    return new NullableShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public FieldWriter filter(int[] filter, int offset, int len) {
    // When there is no filter, or the filter keeps as many rows as the vector has, every row is
    // written from the stored bitmap and data without reading filter.
    if (filter == null || len == size()) {
      return new BitPackedVectorBase.NullableBitmapWriter<ShortStorageVector>(vector, notNullBits) {
        @Override
        public long getSizeInBytes(boolean isFirst) {
          return bitmapSize() + 2L * vector.getValueCount();
        }
      };
    }
    // Otherwise only the len entries of filter starting at offset are written, with values read
    // through a ShortReader over this vector. The size is the bitmap plus 2 bytes per selected
    // row, for example 4 rows give bitmapSize() + 8.
    return new NullBitmapVector.FilteredNullableWriter<ShortStorageVector>(filter, offset, len, vector, notNullBits) {
      @Override
      public long getSizeInBytes(boolean isFirst) {
        return bitmapSize() + 2L * len;
      }

      @Override
      protected void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException {
        PackedVectorWriter.writeShorts(new ShortReader(NullableShortVector.this), filter, offset, len, out);
      }
    };
  }

  @Override
  public ValueVector.HolderIterator newIterator() {
    return new Reader();
  }

  /**
   * The same holder is returned by every nextHolder(), so copy the value before advancing.
   */
  class Reader extends BaseIterator {
    private final NullableUInt8Holder holder = new NullableUInt8Holder();

    Reader() {
      super(size());
    }

    @Override
    public NullableUInt8Holder nextHolder() {
      // Goes through getValue, so a null row comes back with isSet 0. position moves on only after
      // the read.
      getValue(position++, holder);
      return holder;
    }
  }
}
