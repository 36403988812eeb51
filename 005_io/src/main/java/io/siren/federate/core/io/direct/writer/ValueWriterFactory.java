/*
 * Chooses the ValueWriter for a vector from its exact runtime class. Each of the ten listed vector
 * classes is cast and passed to an overloaded create method that returns the matching writer. Any
 * other class raises UnsupportedOperationException.
 */
package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.io.vector.BinaryVector;
import io.siren.federate.core.io.vector.BlockVector;
import io.siren.federate.core.io.vector.NonNullableIntVector;
import io.siren.federate.core.io.vector.NullableIntVector;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.io.vector.NullableUInt2Vector;
import io.siren.federate.core.io.vector.PlainLongVector;
import io.siren.federate.core.io.vector.RunLengthIntVector;
import io.siren.federate.core.io.vector.RunLengthLongVector;
import io.siren.federate.core.io.vector.UInt2Vector;
import io.siren.federate.core.io.vector.ValueVector;

public class ValueWriterFactory {

    public static ValueWriter forVector(ValueVector vector) {
        // Compares classes with ==, not instanceof, so a subclass of a listed vector does not
        // match and ends at the exception.
        final Class klass = vector.getClass();
        if (klass == NullableLongVector.class) {
            return create((NullableLongVector)vector);
        }
        if (klass == NullableIntVector.class) {
            return create((NullableIntVector)vector);
        }
        if (klass == NullableUInt2Vector.class) {
            return create((NullableUInt2Vector)vector);
        }
        if (klass == PlainLongVector.class) {
            return create((PlainLongVector)vector);
        }
        if (klass == NonNullableIntVector.class) {
            return create((NonNullableIntVector)vector);
        }
        if (klass == UInt2Vector.class) {
            return create((UInt2Vector)vector);
        }
        if (klass == BinaryVector.class) {
            return create((BinaryVector)vector);
        }
        if (klass == RunLengthLongVector.class) {
            return create((RunLengthLongVector)vector);
        }
        if (klass == RunLengthIntVector.class) {
            return create((RunLengthIntVector)vector);
        }
        if (klass == BlockVector.class) {
            return create((BlockVector)vector);
        }

        // Reached for any class not listed above; the message names the class so the missing case
        // can be seen.
        throw new UnsupportedOperationException("Unknown vector class: " + klass.getName());
    }

    /**
     * Binary vectors get the writer that fills offsets, data and validity together.
     */
    private static ValueWriter create(BinaryVector vector) {
        return new NullableVarBinaryWriter(vector);
    }

    private static ValueWriter create(NullableIntVector vector) {
        return new NullableUInt4Writer(vector);
    }

    private static ValueWriter create(NonNullableIntVector vector) {
        return new UInt4Writer(vector);
    }

    private static ValueWriter create(NullableLongVector vector) {
        // Nullable long and both UInt2 vector kinds are handed to writers built directly on the
        // vector.
        return new UInt8DirectWriter(vector);
    }

    private static ValueWriter create(PlainLongVector vector) {
        return new UInt8Writer(vector);
    }

    private static ValueWriter create(NullableUInt2Vector vector) {
        return new NullableUInt2DirectWriter(vector);
    }

    private static ValueWriter create(UInt2Vector vector) {
        return new UInt2DirectWriter(vector);
    }

    /**
     * Run-length long vectors go to NullableUInt8SliceWriter, and run-length int vectors go to
     * NullableUInt8Writer. Both hand each value to the vector's setSafe.
     */
    private static ValueWriter create(RunLengthLongVector vector) {
        return new NullableUInt8SliceWriter(vector);
    }

    private static ValueWriter create(RunLengthIntVector vector) {
        return new NullableUInt8Writer(vector);
    }

    /**
     * Block vectors get a writer that passes each holder to the vector's setValue.
     */
    private static ValueWriter create(BlockVector vector) {
        return new NullableUInt8BlockWriter(vector);
    }
}
