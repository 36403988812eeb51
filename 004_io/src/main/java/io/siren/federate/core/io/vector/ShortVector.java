package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.util.ArrowBufIO;
import io.siren.federate.core.io.buffer.BufferManager;

/**
 * Non-nullable short column; every entry reads back as set.
 */
public class ShortVector extends BaseVector<ShortStorageVector> {
  private ShortVector(ShortVector that, ShortStorageVector vector) {
    super(that, vector);
  }

  public ShortVector(String name, BufferAllocator allocator) {
    super(name, new ShortStorageVector(name, allocator));
  }

  ShortVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    this(name, allocator);
    // The buffer must hold exactly 2 bytes per value: e.g. 5 values need 10 readable bytes.
    validateBuffer(arrowBuf, valueCount);
    vector.loadDataBuffer(valueCount, arrowBuf);
  }

  private void validateBuffer(ArrowBuf arrowBuf, int valueCount) {
    int expectedSize = valueCount * 2;
    if (arrowBuf.readableBytes() != expectedSize) {
      throw new ElasticsearchException("Invalid arrowBuf size for short values: expected {} bytes for {} values but got {} bytes", expectedSize, valueCount, arrowBuf.readableBytes());
    }
  }

  @Override
  protected int bytesFor(int capacity) {
    // Never less than 2; e.g. capacity 10 gives 5.
    return capacity < 2 ? 2 : capacity / 2;
  }

  @Override
  public int getBufferSize() {
    return 2 * getValueCount2();
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    // No null support: isSet must be positive. Only the low 16 bits of value are stored.
    assert isSet > 0;
    vector.set(index, (short) (int) value);
    sizeCounter.getAndAdd(2);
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
    holder.isSet = 1;
    holder.value = (short) vector.get(index);
  }

  @Override
  public ArrowVector transfer(BufferAllocator allocator) {
    checkNotFrozen();
    // Frozen so the source cannot be transferred again after its buffers have moved.
    frozen = true;
    TransferPair transfer = vector.getTransferPair(allocator);
    transfer.transfer();
    return new ShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public ArrowVector splitAndTransfer(BufferManager bufferManager) {
    checkNotFrozen();
    TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
    // Copies all values into the new allocator and leaves this vector usable.
    transfer.splitAndTransfer(0, vector.getValueCount());
    return new ShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
    if (field == 0) {
      // Writes the raw data buffer as stored; its size is the one reported by getSerializedSize.
      ArrowBufIO.write(vector.getDataBuffer(), out);
    } else {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public int getSerializedSize(boolean isFirst) {
    return getBufferSize();
  }

  @Override
  public ArrowVector.Cursor getReader() {
    return new Reader();
  }

  /**
   * isSet is set once, since every entry is present. The same holder is returned by every next(),
   * so copy the value before advancing.
   */
  class Reader extends BaseCursor {
    private final NullableUInt8Holder holder = new NullableUInt8Holder();

    Reader() {
      super(getValueCount2());
      holder.isSet = 1;
    }

    @Override
    public NullableUInt8Holder next() {
      holder.value = (short) vector.get(index++);
      return holder;
    }
  }
}
