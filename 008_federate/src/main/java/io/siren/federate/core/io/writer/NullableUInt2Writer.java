/*
 * Writes nullable 16-bit values into the vector's data buffer by raw address, slot by slot in
 * order. Each write fetches the value into one reused holder and checks bounds by assertion. It
 * then moves both the address cursor and position forward, whether or not the value is present.
 * finish sets the value count to the number of slots written.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;
import io.siren.federate.core.io.vector.NullableShortVector;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.lucene.util.FixedBitSet;

import sun.misc.Unsafe;

/**
 * Writes nullable 2-byte values into a NullableShortVector's data buffer. A null is recorded only
 * by leaving its bit clear in the set returned by getNotNullBits.
 */
public class NullableUInt2Writer implements ValueWriter {

	private static final Unsafe unsafe = Reflect.getUnsafe();

	private final NullableShortVector vector;
	private final int valueCapacity;
	private final FixedBitSet setBits;
	private final NullableUInt2Holder holder;
	private final long startAddress;
	private long nextAddress;
	private int position = 0;

	public NullableUInt2Writer(NullableShortVector vector) {
		this.vector = vector;
		this.valueCapacity = vector.getValueCapacity();
		this.setBits = vector.getNotNullBits();
		this.holder = new NullableUInt2Holder();
		this.startAddress = vector.getVector().getDataBufferAddress();
		this.nextAddress = startAddress;
	}

	@Override
	public void writeFromProducer(ValueAccessor producer, int index) {
		producer.readNullableUInt2(index, holder);
		writeNullable();
	}

	@Override
	public void writeFromIterable(IterableValueProducer producer) throws IOException {
		producer.nextNullableUInt2(holder);
		writeNullable();
	}

	@Override
	public boolean isFull() {
		return position >= valueCapacity;
	}

	@Override
	public void finish() {
		vector.setValueCount(position);
	}

	private void writeNullable() {
		assertInvariants();
		if (holder.isSet == 1) {
			setBits.set(position);
			// The char value is narrowed to its 16 bits, so 65535 is stored as the short -1.
			unsafe.putShort(nextAddress, (short)holder.value);
		}
		// A null slot still takes its 2 bytes, which keeps slot i at startAddress + 2*i. Its data
		// bytes are left as they were.
		nextAddress += Short.BYTES;
		position += 1;
	}

	/**
	 * Bounds are checked only here, so with assertions off callers must stop once isFull is true.
	 */
	private void assertInvariants() {
		assert position < valueCapacity;
		assert vector.getVector().getDataBuffer().refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
		assert nextAddress >= startAddress : "Next memory offset cannot be negative.";
		assert startAddress + vector.getVector().getDataBuffer().capacity() >= nextAddress
				+ Short.BYTES : "Buffer capacity should be big enough to write the incoming data.";
	}
}
