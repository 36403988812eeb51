/*
 * Appends 64-bit values to a RunLengthLongVector by calling its set method with a holder at each
 * next position. Values from producers and from writeLong go through one reused holder, while
 * writeUInt8 writes the caller's holder as it is.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.RunLengthLongVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt8Holder;

public class UInt8Writer implements ValueWriter {

  private final RunLengthLongVector vector;
  private final UInt8Holder holder;
  private final int valueCapacity;
  private int position = 0;

  public UInt8Writer(RunLengthLongVector vector) {
    this.vector = vector;
    this.holder = new UInt8Holder();
    this.valueCapacity = vector.getValueCapacity();
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    producer.readUInt8(index, holder);
    // No bound check is made; callers stop when isFull is true.
    vector.set(position++, holder);
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    producer.nextUInt8(holder);
    vector.set(position++, holder);
  }


  @Override
  public void writeUInt8(UInt8Holder holder) {
    vector.set(position++, holder);
  }

  @Override
  public void writeLong(long value) {
    holder.value = value;
    vector.set(position++, holder);
  }

  @Override
  public boolean isFull() {
    return position >= valueCapacity;
  }

  @Override
  public void finish() {
    // Sets the count to the number of writes made so far.
    vector.setValueCount(position);
  }
}
