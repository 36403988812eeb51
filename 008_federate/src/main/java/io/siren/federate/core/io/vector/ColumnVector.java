package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

/**
 * One column of a tuple batch, read by row.
 */
public interface ColumnVector {

    boolean isNull(int index);

    /**
     * Reads the value of the given row into the holder.
     */
    void get(int index, ValueHolder holder);

    /**
     * Iterates over the rows of a numeric column, such as the document ids of a batch.
     */
    DocIterator iterator();

    interface DocIterator {

        /**
         * Moves to the next row. Returns false after the last one.
         */
        boolean next();

        /**
         * The row the iterator stands on.
         */
        int getIndex();

        /**
         * The value of the row the iterator stands on.
         */
        NullableUInt8Holder current();
    }
}
