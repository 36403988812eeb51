/*
 * Base row set over a container snapshot: row count, byte size and schema come from the snapshot,
 * and closing the row set closes the snapshot, which closes the underlying container.
 */
package io.siren.federate.core.io.rowset;

import java.util.Objects;

public abstract class AbstractRowSet implements RowSet {

    protected final VectorContainer.Snapshot container;

    public AbstractRowSet(VectorContainer.Snapshot container) {
        // A row set cannot exist without a snapshot; null is rejected here.
        this.container = Objects.requireNonNull(container);
    }

    @Override
    public int getRowCount() {
        return container.getRowCount();
    }

    @Override
    public long getByteSize() {
        return container.getSizeInBytes();
    }

    @Override
    public Schema.SchemaView getSchema() {
        return container.getSchema();
    }

    @Override
    public void close() {
        // Closes the snapshot's container and its vectors, so a row set should be closed by only
        // one owner.
        container.close();
    }
}
