package io.siren.federate.core.io.accessor;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.LongVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.ValueVector;

/**
 * Factory for the data readers.
 */
public class ReaderFactory {

    private ReaderFactory() {
        // hides constructor
    }

    /**
     * @param vector the vector to read
     * @return the new reader instance
     */
    public static ColumnReader create(ValueVector vector) {
        // These checks test the wrapper type. A vector matching none of them ends in the exception
        // below. A null vector fails every instanceof and then throws NullPointerException at
        // getClass.
        if (vector instanceof ShortVector) {
            return new ShortReader(vector);
        } else if (vector instanceof PlainIntVector) {
            return new IntReader(vector);
        } else if (vector instanceof LongVector) {
            return new LongReader(vector);
        } else if (vector instanceof BinaryVectorWrapper) {
            BinaryVectorWrapper binaryVector = (BinaryVectorWrapper) vector;
            return new VarBinaryReader(binaryVector);
        } else if (vector instanceof SelectedVector) {
            // A selected vector is dispatched on its base vector's type, because the selection
            // itself is a PlainIntVector of row positions into that base.
            SelectedVector selectionVector = (SelectedVector) vector;
            return createSelection(selectionVector);
        } else {
            throw new UnsupportedOperationException("Unknown vector class: " + vector.getClass().getName());
        }
    }

    /**
     * @param selectionVector the selection vector to read
     * @return the new reader instance
     */
    private static ColumnReader createSelection(SelectedVector selectionVector) {
        // This mirrors the dispatch in create, but each reader here goes through the selection for
        // every read.
        if (selectionVector.base instanceof ShortVector) {
            return new SelectionShortReader(selectionVector);
        } else if (selectionVector.base instanceof PlainIntVector) {
            return new SelectionIntReader(selectionVector);
        } else if (selectionVector.base instanceof LongVector) {
            return new SelectionLongReader(selectionVector);
        } else if (selectionVector.base instanceof BinaryVectorWrapper) {
            return new SelectionVarBinaryReader(selectionVector);
        } else {
            throw new UnsupportedOperationException(
                    "Unknown vector class: " + selectionVector.base.getClass().getName());
        }
    }

}
