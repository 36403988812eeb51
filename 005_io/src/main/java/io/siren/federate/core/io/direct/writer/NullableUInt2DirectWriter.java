/*
 * Writes nullable 16-bit unsigned values straight into a vector's off-heap data buffer through
 * Unsafe, one slot per call. Both writeFrom methods fill the one shared holder from a producer and
 * then call writeValue. writeValue sets the validity bit, stores the value at the current address,
 * and moves address and index forward together. Callers check isFull before each write, then call
 * finish once so the vector's value count equals the number of slots written.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.NullableUInt2Vector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VectorAccessor;
import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

public class NullableUInt2DirectWriter implements ValueWriter {

  private static final Unsafe unsafe = ReflectionUtil.getUnsafe();

  private final NullableUInt2Vector vector;
  private final int valueCount;
  private final FixedBitSet validity;

  private final NullableUInt2Holder holder;
  private final long startAddress;

  private long address;
  private int index = 0;

  public NullableUInt2DirectWriter(NullableUInt2Vector vector) {
    this.vector = vector;
    // The vector's capacity is the slot limit that isFull and the first assertion test against.
    this.valueCount = vector.getCapacity();
    this.validity = vector.getNullBits();
    this.holder = new NullableUInt2Holder();
    // Slot i always sits at startAddress + 2 * i, because every write, null or not, adds 2.
    startAddress = address = vector.getVector().getDataBufferAddress();
  }

  @Override
  public void writeFrom(VectorAccessor producer, int index) {
    producer.getNullableUInt2(index, holder);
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
      // The cast keeps only the low 16 bits of the holder's value.
      unsafe.putShort(address, (short) holder.value);
    }
    address += 2;
    index += 1;
  }

  private void checkPreconditions() {
    // These checks run only when assertions are enabled.
    assert index < valueCount;
    assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert address >= startAddress : "Next memory offset cannot be negative.";
    // Example: after three writes address is startAddress + 6, so a fourth write needs a buffer of
    // at least 8 bytes.
    assert startAddress + vector.getVector().getDataBuffer().capacity() >= address + 2
        : "Buffer capacity should be big enough to write the incoming data.";
  }
}
