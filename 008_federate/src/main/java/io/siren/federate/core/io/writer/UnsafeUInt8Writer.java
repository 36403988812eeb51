/*
 * Stores 64-bit values straight into a LongVector's data buffer at absolute addresses, one 8-byte
 * slot after another from the buffer's start. All four write methods share one pattern: assert the
 * slot fits, write 8 bytes at nextAddress, then advance nextAddress by 8 and position by 1. Bounds
 * are only asserted, so callers check isFull before each write. finish publishes position as the
 * value count.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt8Holder;

import sun.misc.Unsafe;

public class UnsafeUInt8Writer implements ValueWriter {

  private final LongVector vector;
  private final UInt8Holder holder;
  private final int valueCapacity;
  private final long startAddress;
  private long nextAddress;
  private int position = 0;

  private static final Unsafe unsafe = Reflect.getUnsafe();

  public UnsafeUInt8Writer(LongVector vector) {
    this.vector = vector;
    this.holder = new UInt8Holder();
    this.startAddress = vector.getVector().getDataBufferAddress();
    this.nextAddress = startAddress;
    this.valueCapacity = vector.getValueCapacity();
  }

  private void assertInvariants() {
    assert position < valueCapacity;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
    // Slot 4 starts 32 bytes in, so this needs a capacity of at least 40 bytes.
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + Long.BYTES : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    assertInvariants();
    producer.readUInt8(index, holder);
    // The long from the holder is stored in the platform's native byte order.
    unsafe.putLong(nextAddress, holder.value);
    nextAddress += Long.BYTES;
    position += 1;
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    assertInvariants();
    producer.nextUInt8(holder);
    unsafe.putLong(nextAddress, holder.value);
    nextAddress += Long.BYTES;
    position += 1;
  }

  @Override
  public void writeUInt8(UInt8Holder holder) {
    assertInvariants();
    // Uses the caller's holder; the field of the same name is left alone.
    unsafe.putLong(nextAddress, holder.value);
    nextAddress += Long.BYTES;
    position += 1;
  }

  @Override
  public void writeLong(long value) {
    assertInvariants();
    unsafe.putLong(nextAddress, value);
    nextAddress += Long.BYTES;
    position += 1;
  }

  @Override
  public boolean isFull() {
    return position >= valueCapacity;
  }

  @Override
  public void finish() {
    vector.setValueCount(position);
  }
}
