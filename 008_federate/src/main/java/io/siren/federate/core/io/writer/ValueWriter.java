package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.IterableValueProducer;
import io.siren.federate.core.io.vector.ValueAccessor;

import java.io.IOException;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.lucene.util.BytesRef;

/**
 * Contract for column writers: each write fills the next slot in order, and finish hands the
 * number of written slots to the vector. Any write method a writer does not override throws
 * UnsupportedOperationException naming the concrete class.
 */
public interface ValueWriter {

	// This is used to write a value directly from a Producer.
	default void writeFromProducer(ValueAccessor producer, int index) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a Producer");
	}

	// This method is used to write a value from an IterableProducer
	default void writeFromIterable(IterableValueProducer producer) throws IOException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an IterableProducer");
	}

	// These methods should be used to write a value from a holder or a primitive of specific type
	default void writeUInt8(UInt8Holder holder) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt8Holder");
	}

	default void writeLong(long value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a long");
	}

	default void writeUInt4(UInt4Holder holder) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt4Holder");
	}

	default void writeInt(int value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an int");
	}

	default void writeUInt2(UInt2Holder holder) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from an UInt2Holder");
	}
	
	default void writeShort(short value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a short");
	}

	// This method is used to write a raw value
	default void writeBytes(BytesRef value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported write operation from a BytesRef");
	}

	/**
	 * Callers must check this before each write, because several writers check capacity only
	 * through assertions.
	 */
	boolean isFull();

	/**
	 * The value count set here is the number of writes made before the call.
	 */
	void finish();
}
