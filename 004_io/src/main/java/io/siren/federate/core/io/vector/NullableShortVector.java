package io.siren.federate.core.io.vector;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.util.TransferPair;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.io.buffer.BufferManager;

/**
 * Nullable short column: the values sit in Arrow storage, and validity bits mark which entries are
 * set.
 */
public class NullableShortVector extends NullableVector<ShortStorageVector> {
  private NullableShortVector(NullableShortVector that, ShortStorageVector vector) {
    super(that, vector);
    // The copy shares this validity object; it is not duplicated.
    validity = that.validity;
  }

  public NullableShortVector(String name, BufferAllocator allocator) {
    super(name, new ShortStorageVector(name, allocator));
  }

  public NullableShortVector(String name, BufferAllocator allocator, ArrowBuf arrowBuf, int valueCount) {
    this(name, allocator);
    // Validity bits start right after the 2-byte values: e.g. 10 values put them at byte 20.
    int bitSetOffset = valueCount * 2;
    loadNullBits(arrowBuf, valueCount, bitSetOffset);
  }

  @Override
  protected int bytesFor(int capacity) {
    // Never less than 2; e.g. capacity 10 gives 5.
    return capacity < 2 ? 2 : capacity / 2;
  }

  @Override
  public int getBufferSize() {
    int valueCount = getValueCount2();
    return valueCount * 2 +  SizeUtil.bytesFor(valueCount);
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    // A null entry sets no bit and writes no value, but its 2-byte slot is still counted below.
    if (isSet > 0) {
      validity.set(index);
      vector.set(index, (short) value);
    }
    // Adds 8 bytes once per 64 entries, one 64-bit validity word; e.g. index 0 adds 10 and indexes
    // 1 to 63 add 2 each.
    int validityByte = index % 64 == 0 ? 8 : 0;
    sizeCounter.getAndAdd(2 + validityByte);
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
    if (validity.get(index)) {
      holder.isSet = 1;
      holder.value = (short) vector.get(index);
    } else {
      holder.isSet = 0;
    }
  }

  @Override
  public ArrowVector transfer(BufferAllocator allocator) {
    checkNotFrozen();
    // Frozen so the source cannot be transferred again after its buffers have moved.
    frozen = true;
    TransferPair transfer = vector.getTransferPair(allocator);
    transfer.transfer();
    return new NullableShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public ArrowVector splitAndTransfer(BufferManager bufferManager) {
    checkNotFrozen();
    TransferPair transfer = vector.getTransferPair(bufferManager.getAllocator());
    // Copies all values into the new allocator and leaves this vector usable.
    transfer.splitAndTransfer(0, vector.getValueCount());
    return new NullableShortVector(this, (ShortStorageVector) transfer.getTo());
  }

  @Override
  public int getSerializedSize(boolean isFirst) {
    // The serialized validity size plus 2 bytes per value.
    return serializedSize() + 2 * vector.getValueCount();
  }
}
