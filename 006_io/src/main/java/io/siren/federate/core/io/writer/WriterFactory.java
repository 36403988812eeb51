/*
 * Picks a FieldWriter for a column vector by comparing its exact runtime class with the known
 * vector types and constructing the matching writer. Any other class raises
 * UnsupportedOperationException naming it. create maps each vector type to one writer. createBulk
 * differs only for VarBinaryFieldVector, for which it returns a VarBinaryBulkWriter instead of the
 * VarBinaryWriter that create returns. The private constructor limits the class to its static
 * methods.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.Int2FieldVector;
import io.siren.federate.core.io.vector.NullableIntVector;
import io.siren.federate.core.io.vector.NullableLongVector;
import io.siren.federate.core.io.vector.RequiredIntVector;
import io.siren.federate.core.io.vector.RequiredLongVector;
import io.siren.federate.core.io.vector.UInt2FieldVector;
import io.siren.federate.core.io.vector.UInt2Writable;
import io.siren.federate.core.io.vector.UInt4Writable;
import io.siren.federate.core.io.vector.UInt8Writable;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;

public class WriterFactory {

    private WriterFactory() {}

    public static FieldWriter create(BaseVector vector) {
        // Comparison with == matches only the exact class, so a subclass of a listed type is
        // rejected rather than given its parent's writer.
        Class klass = vector.getClass();
        // Nullable long and int vectors and Int2FieldVector are handed to Int8Writer, Int4Writer
        // and Int2Writer respectively.
        if (klass == NullableLongVector.class) {
            return createInt8Writer((NullableLongVector) vector);
        } else if (klass == NullableIntVector.class) {
            return createInt4Writer((NullableIntVector) vector);
        } else if (klass == Int2FieldVector.class) {
            return createInt2Writer((Int2FieldVector)vector);
        } else if (klass == RequiredLongVector.class) {
            // This and the next two branches give the required long and int vectors and
            // UInt2FieldVector their direct writers: VectorWriter, UInt4DirectWriter and
            // UInt2DirectWriter. UInt4DirectWriter stores ints straight into the data buffer and
            // never grows it.
            return createUInt8DirectWriter((RequiredLongVector) vector);
        } else if (klass == RequiredIntVector.class) {
            return createUInt4DirectWriter((RequiredIntVector) vector);
        } else if (klass == UInt2FieldVector.class) {
            return createUInt2DirectWriter((UInt2FieldVector) vector);
        } else if (klass == VarBinaryFieldVector.class) {
            return createVarBinaryWriter((VarBinaryFieldVector) vector);
        }
        else if (klass == UInt8Writable.class) {
            // This and the next two branches give the writable types writers that pass every value
            // to the vector's own write method with a holder and do no bounds checking.
            return createUInt8Writer ((UInt8Writable)vector);
        } else if (klass == UInt4Writable.class) {
            return createUInt4Writer((UInt4Writable)vector);
        } else if (klass == UInt2Writable.class) {
            return createUInt2Writer((UInt2Writable)vector);
        }
        throw new UnsupportedOperationException("Unknown vector class: " + klass.getName());
    }

    public static FieldWriter createBulk(BaseVector vector) {
        // Only VarBinaryFieldVector has a bulk writer. Every other type gets the same writer
        // create would return, including the exception for unknown classes.
        if (vector.getClass() == VarBinaryFieldVector.class) {
            return new VarBinaryBulkWriter((VarBinaryFieldVector) vector);
        } else {
            return create(vector);
        }
    }

    /**
     * VarBinaryWriter appends through BaseVarWriter, growing the data buffer whenever the next
     * value would not fit.
     */
    private static FieldWriter createVarBinaryWriter(VarBinaryFieldVector vector) {
        return new VarBinaryWriter(vector);
    }

    private static FieldWriter createInt8Writer(NullableLongVector vector) {
        return new Int8Writer(vector);
    }

    private static FieldWriter createInt4Writer(NullableIntVector vector) {
        return new Int4Writer(vector);
    }

    private static FieldWriter createUInt8DirectWriter(RequiredLongVector vector) {
        return new VectorWriter(vector);
    }

    private static FieldWriter createUInt4DirectWriter(RequiredIntVector vector) {
        return new UInt4DirectWriter(vector);
    }

    private static FieldWriter createUInt2DirectWriter(UInt2FieldVector vector) {
        return new UInt2DirectWriter(vector);
    }

    private static FieldWriter createUInt4Writer(UInt4Writable vector) {
        return new UInt4Writer(vector);
    }

    private static FieldWriter createUInt8Writer(UInt8Writable vector) {
        return new UInt8Writer(vector);
    }

    private static FieldWriter createUInt2Writer(UInt2Writable vector) {
        return new UInt2Writer(vector);
    }

    private static FieldWriter createInt2Writer(Int2FieldVector vector) {
        return new Int2Writer(vector);
    }
}
