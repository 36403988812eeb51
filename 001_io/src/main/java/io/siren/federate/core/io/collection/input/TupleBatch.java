package io.siren.federate.core.io.collection.input;

import io.siren.federate.core.io.vector.ColumnVector;

/**
 * A batch of tuples stored column by column. Rows are numbered from 0 to getPacketSize() - 1 in
 * every column.
 */
public interface TupleBatch {

    int getPacketSize();

    /**
     * The column at the given position of the fields.
     */
    ColumnVector getVector(int columnIndex);
}
