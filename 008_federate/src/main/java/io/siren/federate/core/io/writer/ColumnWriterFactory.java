/*
 * Chooses the writer for a value vector by its runtime class. Run-length, nullable and plain
 * variants of the 4-, 8- and 2-byte integer vectors each get their own writer. A wrapped binary
 * vector gets a nullable or plain binary writer, depending on its Arrow field. Any other vector
 * class is rejected.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.io.vector.NullablePlainIntVector;
import io.siren.federate.core.io.vector.NullableShortVector;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.RunLengthIntVector;
import io.siren.federate.core.io.vector.RunLengthLongVector;
import io.siren.federate.core.io.vector.RunLengthShortVector;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.ValueVector;

/**
 * Creates the writer of a column vector, which fills it from its first slot. A binary column of a
 * nullable field gets a writer of nullable values.
 */
public final class ColumnWriterFactory {

    private ColumnWriterFactory() {
    }

    public static ValueWriter create(ValueVector vector) {
        // The first matching case wins, so where one vector class extends another, the narrower
        // case has to stay above the wider one; each nullable case is listed before the plain case
        // of the same width.
        return switch (vector) {
            case RunLengthIntVector v -> new UInt4Writer(v);
            case NullablePlainIntVector v -> new NullableUInt4Writer(v);
            case PlainIntVector v -> new UnsafeUInt4Writer(v);
            case RunLengthLongVector v -> new UInt8Writer(v);
            case NullableLongVector v -> new NullableUInt8Writer(v);
            case LongVector v -> new UnsafeUInt8Writer(v);
            case RunLengthShortVector v -> new UInt2Writer(v);
            case NullableShortVector v -> new NullableUInt2Writer(v);
            case ShortVector v -> new UnsafeUInt2Writer(v);
            // Nullability is read from the field of the wrapped vector, so a binary column
            // declared non-nullable gets the plain VarBinaryWriter.
            case BinaryVectorWrapper v -> v.getVector().getField().isNullable() ? new NullableVarBinaryWriter(v) : new VarBinaryWriter(v);
            default -> throw new IllegalArgumentException("No writer for a vector of class " + vector.getClass().getSimpleName());
        };
    }
}
