/*
 * Appends unsigned 16-bit values to a RunLengthShortVector through its set method, one slot per
 * call, in order. Values it fetches or converts go through a single reused holder. finish records
 * the slots written.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.RunLengthShortVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;

public class UInt2Writer implements ValueWriter {

	private final RunLengthShortVector vector;
	private final UInt2Holder holder;
	private final int valueCapacity;
	private int position = 0;

	public UInt2Writer(RunLengthShortVector vector) {
		this.vector = vector;
		this.holder = new UInt2Holder();
		this.valueCapacity = vector.getValueCapacity();
	}

	@Override
	public void writeFromProducer(ValueAccessor producer, int index) {
		producer.readUInt2(index, holder);
		// No capacity check is made here; callers test isFull before each write.
		vector.set(position++, holder);
	}

	@Override
	public void writeFromIterable(IterableValueProducer producer) throws IOException {
		producer.nextUInt2(holder);
		vector.set(position++, holder);
	}

	@Override
	public void writeUInt2(UInt2Holder holder) {
		// Writes the caller's holder as given; the reused field is not touched.
		vector.set(position++, holder);
	}
	
	@Override
  public void writeShort(short value) {
    // The cast keeps the bit pattern, so -1 becomes 65535.
    holder.value = (char)value;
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
