/*
 * Base for row sets that forward row count, data size and schema to a shared VectorContainer.
 */
package io.siren.federate.core.io.rowset;

import org.apache.lucene.util.IOUtils;

abstract public class DelegatingRowSet implements RowSet {
    protected VectorContainer container;

    public DelegatingRowSet(VectorContainer container) {
        this.container = container;
    }

    @Override
    public int getRowCount() {
        return container.getRowCount();
    }

    @Override
    public long getDataSize() {
        return container.getDataSize();
    }

    @Override
    public BatchSchema getSchema() {
        return container.getSchema();
    }

    @Override
    public void close() {
        // Closes the container's vectors one by one, suppressing exceptions so each vector is
        // still attempted.
        IOUtils.closeWhileHandlingException(container.vectors);
    }
}
