/*
 * Writes nullable 64-bit values into a NullableLongVector's off-heap data buffer, 8 bytes per
 * slot, through Unsafe. Both writeFrom methods fill one shared NullableUInt8Holder from a producer
 * and then call writeValue. A set value gets its validity bit and is stored; a null keeps its bit
 * clear. Either way the slot is consumed, so slot i sits at startAddress + 8 * i. finish sets the
 * vector's value count to the number of slots written.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;
import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class UInt8DirectWriter implements ValueWriter {

  private static final Unsafe unsafe = ReflectionUtil.getUnsafe();

  private final NullableLongVector vector;
  private final int valueCount;
  private final FixedBitSet validity;

  private final NullableUInt8Holder holder;
  private final long startAddress;

  private long address;
  private int index = 0;

  public UInt8DirectWriter(NullableLongVector vector) {
    this.vector = vector;
    // The capacity bounds index through isFull and the first assertion.
    this.valueCount = vector.getCapacity();
    this.validity = vector.getNullBits();
    this.holder = new NullableUInt8Holder();
    startAddress = address = vector.getVector().getDataBufferAddress();
  }

  @Override
  public void writeFrom(VectorAccessor producer, int index) {
    // The producer fills the holder for its row index, and that row is independent of this
    // writer's slot index.
    producer.setNullableUInt8(index, holder);
    writeValue();
  }

  @Override
  public void writeFrom(UnsignedHolderWriter producer) throws IOException {
    producer.write(holder);
    writeValue();
  }

  @Override
  public boolean isFull() {
    return index >= valueCount;
  }

  @Override
  public void finish() {
    vector.setValueCount(index);
  }


  // Null values only advance the address; the slot is left untouched and its validity bit unset
  private void writeValue() {
    checkPreconditions();
    if (holder.isSet == 1) {
      validity.set(index);
      // The full 64-bit value is stored unchanged.
      unsafe.putLong(address, holder.value);
    }
    address += 8L;
    index += 1;
  }

  private void checkPreconditions() {
    assert index < valueCount;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert address >= startAddress : "Next memory offset cannot be negative.";
    // Example: with index at 2, address is start + 16, so this write needs a buffer capacity of at
    // least 24 bytes.
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= address + 8 : "Buffer capacity should be big enough to write the incoming data.";
  }

}
