/*
 * Writes non-nullable 16-bit unsigned values into a vector's off-heap data buffer, 2 bytes per
 * value, and keeps no validity bits. There are four entry points: copy a row from a
 * VectorAccessor, pull from an UnsignedHolderWriter, take a caller's holder, or take a raw short.
 * All four assert the same preconditions and advance address and index in step. finish records
 * both the bytes written and the value count on the vector.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.UInt2Vector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;
import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.vector.holders.UInt2Holder;

import io.netty.util.internal.PlatformDependent;

import sun.misc.Unsafe;

public class UInt2DirectWriter implements ValueWriter {

  private final UInt2Vector vector;
  private final UInt2Holder holder;
  private final int valueCount;
  private final long startAddress;
  private long address;
  private int index = 0;

  private static final Unsafe unsafe = ReflectionUtil.getUnsafe();

  public UInt2DirectWriter(UInt2Vector vector) {
    this.vector = vector;
    this.holder = new UInt2Holder();
    // The capacity bounds index. The bounds checks exist only as assertions, so callers rely on
    // isFull.
    this.valueCount = vector.getCapacity();
    startAddress = address = vector.getVector().getDataBufferAddress();
  }

  private void checkPreconditions() {
    assert index < valueCount;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert address >= startAddress : "Next memory offset cannot be negative.";
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= address + 2
        : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public void writeFrom(VectorAccessor producer, int index) {
    // The parameter index selects the producer's row, while this.index counts the slots written
    // here.
    checkPreconditions();
    producer.setUInt2(index, holder);
    PlatformDependent.putShort(address, (short) holder.value);
    address += 2;
    this.index += 1;
  }

  @Override
  public void writeFrom(UnsignedHolderWriter producer) throws IOException {
    checkPreconditions();
    producer.write(holder);
    PlatformDependent.putShort(address, (short) holder.value);
    address += 2;
    index += 1;
  }

  @Override
  public void writeUInt2(UInt2Holder holder) {
    checkPreconditions();
    // This path writes the caller's holder, not the shared one. The cast keeps the low 16 bits.
    unsafe.putShort(address, (short) holder.value);
    address += 2;
    index += 1;
  }

  @Override
  public void writeShort(short value) {
    checkPreconditions();
    unsafe.putShort(address, value);
    address += 2;
    index += 1;
  }

  @Override
  public boolean isFull() {
    return index >= valueCount;
  }

  @Override
  public void finish() {
    // The byte size is derived from how far address moved. Example: 5 writes leave address 10
    // bytes past start, giving size 10 and count 5.
    vector.setSizeInBytes(new AtomicLong(address - startAddress));
    vector.setValueCount(index);
  }
}
