/*
 * Row data with a count and Arrow schema, written value by value, movable to another allocator,
 * and closed without checked exceptions.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.output.RowSerializable;
import io.siren.federate.core.io.vector.SplitTransferable;

import java.io.Closeable;

import org.apache.arrow.vector.types.pojo.Schema;

public interface RowSet extends RowSerializable, SplitTransferable<RowSet>, Closeable {
    int getRowCount();
    Schema getSchema();
    @Override
    void close();
}
