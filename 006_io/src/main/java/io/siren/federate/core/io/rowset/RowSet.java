/*
 * Combines row count, data size and schema with serialization, allocator transfer and closing.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.data.SerializableRows;
import io.siren.federate.core.io.vector.Transferable;

import java.io.Closeable;

public interface RowSet extends SerializableRows, Transferable<RowSet>,
    Closeable {
    int getRowCount();
    long getDataSize();
    BatchSchema getSchema();

    /**
     * Declared without IOException, so callers need not catch one.
     */
    @Override
    void close();
}
