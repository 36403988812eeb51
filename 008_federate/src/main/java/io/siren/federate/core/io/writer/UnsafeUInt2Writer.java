/*
 * Writes unsigned 16-bit values straight into a ShortVector's data buffer by absolute address, one
 * after another from its start. Each single-value path asserts bounds, stores 2 bytes at
 * nextAddress, and advances nextAddress and position together, so slot i sits at startAddress +
 * 2*i. writeFourShorts stores four slots in one 8-byte write. Bounds are checked only by
 * assertions, so callers must stop once isFull is true; finish sets the value count.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;

import sun.misc.Unsafe;

public class UnsafeUInt2Writer implements ValueWriter {

  private final ShortVector vector;
  private final UInt2Holder holder;
  private final int valueCapacity;
  private final long startAddress;
  private long nextAddress;
  private int position = 0;

  private static final Unsafe unsafe = Reflect.getUnsafe();

  public UnsafeUInt2Writer(ShortVector vector) {
    this.vector = vector;
    this.holder = new UInt2Holder();
    this.valueCapacity = vector.getValueCapacity();
    this.startAddress = vector.getVector().getDataBufferAddress();
    this.nextAddress = startAddress;
  }

  private void assertInvariants() {
    assert position < valueCapacity;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + Short.BYTES : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    assertInvariants();
    producer.readUInt2(index, holder);
    // The char value is narrowed keeping its 16 bits, so 65535 is stored as -1.
    unsafe.putShort(nextAddress, (short) holder.value);
    nextAddress += Short.BYTES;
    position += 1;
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    assertInvariants();
    producer.nextUInt2(holder);
    unsafe.putShort(nextAddress, (short) holder.value);
    nextAddress += Short.BYTES;
    position += 1;
  }

  @Override
  public void writeUInt2(UInt2Holder holder) {
    assertInvariants();
    unsafe.putShort(nextAddress, (short) holder.value);
    nextAddress += Short.BYTES;
    position += 1;
  }

  @Override
  public void writeShort(short value) {
    assertInvariants();
    unsafe.putShort(nextAddress, value);
    nextAddress += Short.BYTES;
    position += 1;
  }

  public void writeFourShorts(short value1, short value2, short value3, short value4) {
    // Needs room for all four slots, and 8 bytes in the buffer, since the four go in one write.
    assert position + 4 <= valueCapacity;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress + Long.BYTES : "Buffer capacity should be big enough to write the incoming data.";

    // Packs the four values into one long, value1 in the lowest 16 bits
    long packedValues = (((long) value4) << 48) |
      (((long) value3 & 0xFFFF) << 32) |
      (((long) value2 & 0xFFFF) << 16) |
      (((long) value1 & 0xFFFF));
    // value4 needs no mask because shifting by 48 drops its sign-extended high bits. 1, 2, 3, -1
    // pack to 0xFFFF000300020001, which on a little-endian platform lays out in memory like four
    // writeShort calls.
    unsafe.putLong(nextAddress, packedValues);
    nextAddress += Long.BYTES;
    position += 4;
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
