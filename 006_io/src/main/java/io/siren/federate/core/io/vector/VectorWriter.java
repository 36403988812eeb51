/*
 * Declares how values reach a vector. The three generic write methods must be implemented, while
 * every typed method defaults to throwing UnsupportedOperationException, so a vector supports only
 * the types it stores. The vectors shown use the first argument as the entry index.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

public interface VectorWriter {
	/**
	 * The vectors shown cast the holder to NullableUInt8Holder, so any other holder type fails
	 * with ClassCastException.
	 */
	void write(int field, ValueHolder value);
	void write(int field, NullableUInt8Holder value);
	/**
	 * Takes presence and value as plain arguments; the int vectors shown keep only the low 32 bits
	 * of value.
	 */
	void writeValue(int field, int isSet, long value);

	default void writeNullableLong(int field, NullableUInt8Holder longHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeLong(int field, UInt8Holder longHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeNullableInt(int field, NullableUInt4Holder intHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeInt(int field, UInt4Holder intHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeNullableShort(int field, NullableUInt2Holder smallIntHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeShort(int field, UInt2Holder smallIntHolder) {
		throw new UnsupportedOperationException();
	}

	default void writeBytes(int field, BytesHolder value) {
		throw new UnsupportedOperationException();
	}

	default void writeNullableBytes(int field, NullableVarBinaryHolder holder) {
		throw new UnsupportedOperationException();
	}
}
