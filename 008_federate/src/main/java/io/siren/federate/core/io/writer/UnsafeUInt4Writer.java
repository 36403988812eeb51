/*
 * Each of the four write paths gets an int from a producer, a holder or the argument, and asserts
 * that the slot fits. It stores the int at nextAddress, then moves nextAddress by 4 and position
 * by 1, so slot i lives at startAddress + 4*i. Nothing is told to the vector until finish sets its
 * value count to position.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt4Holder;

import sun.misc.Unsafe;

/**
 * Writes 4-byte ints straight into the PlainIntVector's data buffer, one after another from its
 * start. Bounds are checked only by assertions, so callers must stop once isFull is true.
 */
public class UnsafeUInt4Writer implements ValueWriter {

  private final PlainIntVector vector;
  private final UInt4Holder holder;
  private final int valueCapacity;
  private final long startAddress;
  private long nextAddress;
  private int position = 0;

  private static final Unsafe unsafe = Reflect.getUnsafe();

  public UnsafeUInt4Writer(PlainIntVector vector) {
    this.vector = vector;
    this.holder = new UInt4Holder();
    this.startAddress = vector.getVector().getDataBufferAddress();
    this.nextAddress = startAddress;
    this.valueCapacity = vector.getValueCapacity();
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    assertInvariants();
    producer.readUInt4(index, holder);
    // UInt4Holder holds a signed int, so the full 32 bits are stored unchanged.
    unsafe.putInt(nextAddress, holder.value);
    nextAddress += Integer.BYTES;
    position += 1;
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    assertInvariants();
    producer.nextUInt4(holder);
    unsafe.putInt(nextAddress, holder.value);
    nextAddress += Integer.BYTES;
    position += 1;
  }

  @Override
  public void writeUInt4(UInt4Holder holder) {
    assertInvariants();
    // Uses the argument holder, not the reused field.
    unsafe.putInt(nextAddress, holder.value);
    nextAddress += Integer.BYTES;
    position += 1;
  }

  @Override
  public void writeInt(int value) {
    assertInvariants();
    unsafe.putInt(nextAddress, value);
    nextAddress += Integer.BYTES;
    position += 1;
  }

  private void assertInvariants() {
    assert position < valueCapacity;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
    // For slot 9 this needs a capacity of at least 40 bytes, that is 36 + 4.
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + Integer.BYTES : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public boolean isFull() {
    return position >= valueCapacity;
  }

  @Override
  public void finish() {
    // Only the count is set here; the data are already in the buffer.
    vector.setValueCount(position);
  }
}
