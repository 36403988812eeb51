/*
 * Lets a reader fill Arrow holders from a value source in order. The caller picks the method that
 * matches the holder of the target vector. Unlike the indexed reads of ValueAccessor, no position
 * is passed, so the order of calls decides which value each holder gets. Every method may throw
 * IOException, so an implementation can pull its values from a stream.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

/**
 * Produces values one after the other into holders; each call consumes one value. Every method
 * throws UnsupportedOperationException unless overridden, so a producer supports only the holder
 * types it overrides.
 */
public interface IterableValueProducer {

    /**
     * The nullable variants take Arrow holders that carry an isSet flag, so an implementation can
     * report a missing value there. The plain UInt variants have no such flag.
     */
    default void nextNullableUInt8(NullableUInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt8Holder");
    }

    default void nextNullableUInt4(NullableUInt4Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt4Holder");
    }

    default void nextNullableUInt2(NullableUInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a NullableUInt2Holder");
    }

    default void nextUInt8(UInt8Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt8Holder");
    }

    default void nextUInt4(UInt4Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt4Holder");
    }

    default void nextUInt2(UInt2Holder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into an UInt2Holder");
    }

    /**
     * BytesRefHolder belongs to this package, not to Arrow, and no nullable form of this read is
     * declared here.
     */
    default void nextVarBinary(BytesRefHolder holder) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": Unsupported read into a BytesRefHolder");
    }
}
