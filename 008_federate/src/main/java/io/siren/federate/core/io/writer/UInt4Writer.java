/*
 * Appends 32-bit values to a RunLengthIntVector through its set method, at increasing positions
 * starting at 0. Each write path either fills the one reused holder or passes a caller's holder
 * through. finish records how many slots were written.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.RunLengthIntVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt4Holder;

public class UInt4Writer implements ValueWriter {

  private final RunLengthIntVector vector;
  private final UInt4Holder holder;
  private final int valueCapacity;
  private int position = 0;

  public UInt4Writer(RunLengthIntVector vector) {
    this.vector = vector;
    this.holder = new UInt4Holder();
    this.valueCapacity = vector.getValueCapacity();
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    producer.readUInt4(index, holder);
    // The post-increment writes at the current slot, then moves on. No capacity check is made, so
    // callers test isFull first.
    vector.set(position++, holder);
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    producer.nextUInt4(holder);
    vector.set(position++, holder);
  }

  @Override
  public void writeInt(int value) {
    holder.value = value;
    vector.set(position++, holder);
  }

  @Override
  public void writeUInt4(UInt4Holder holder) {
    vector.set(position++, holder);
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
