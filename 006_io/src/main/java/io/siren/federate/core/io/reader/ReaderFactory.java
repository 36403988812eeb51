/*
 * Picks a FieldReader for a column vector by its exact runtime class and wraps the vector in it:
 * UInt2FieldVector gets UInt2Reader, RequiredIntVector gets UInt4Reader, RequiredLongVector gets
 * UInt8Reader and VarBinaryFieldVector gets VarBinaryReader. Each reader starts its sequential
 * reads at the first value. No method shown moves that cursor back, so a second pass needs a new
 * reader.
 */
package io.siren.federate.core.io.reader;

import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.RequiredIntVector;
import io.siren.federate.core.io.vector.RequiredLongVector;
import io.siren.federate.core.io.vector.UInt2FieldVector;
import io.siren.federate.core.io.vector.VarBinaryFieldVector;

public class ReaderFactory {

    private ReaderFactory() {}

    public static FieldReader create(BaseVector vector) {
        // The match uses == on the class rather than instanceof, so a subclass of a listed vector
        // type is not matched and ends in the exception.
        Class klass = vector.getClass();
        if (klass == UInt2FieldVector.class) {
            return createUInt2Reader((UInt2FieldVector) vector);
        } else if (klass == RequiredIntVector.class) {
            return createUInt4Reader((RequiredIntVector) vector);
        } else if (klass == RequiredLongVector.class) {
            return createUInt8Reader((RequiredLongVector) vector);
        } else if (klass == VarBinaryFieldVector.class) {
            return createVarBinaryReader((VarBinaryFieldVector) vector);
        }
        throw new UnsupportedOperationException("Unknown vector class: " + klass.getName());
    }

    private static FieldReader createUInt2Reader(UInt2FieldVector vector) {
        return new UInt2Reader(vector);
    }

    private static FieldReader createUInt4Reader(RequiredIntVector vector) {
        return new UInt4Reader(vector);
    }

    private static FieldReader createUInt8Reader(RequiredLongVector vector) {
        return new UInt8Reader(vector);
    }

    private static FieldReader createVarBinaryReader(VarBinaryFieldVector vector) {
        return new VarBinaryReader(vector);
    }
}
