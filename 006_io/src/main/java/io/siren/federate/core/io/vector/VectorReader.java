/*
 * Declares typed read methods that fill a caller's holder with a value. Each method defaults to
 * throwing UnsupportedOperationException, so an implementation overrides only the value types it
 * decodes. None of them takes an index, so the implementation keeps track of its own position
 * between calls. Unlike the defaults, overrides may throw IOException.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

public interface VectorReader {
	default void readNullableLong(NullableUInt8Holder longHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readLong(UInt8Holder longHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readNullableInt(NullableUInt4Holder intHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readInt(UInt4Holder intHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readNullableShort(NullableUInt2Holder smallIntHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readShort(UInt2Holder smallIntHolder) throws IOException {
		throw new UnsupportedOperationException();
	}

	default void readBytes(BytesHolder bytes) throws IOException {
		throw new UnsupportedOperationException();
	}
}
