/*
 * Base row set that answers row count and schema from its wrapped VectorContainer and, on close,
 * closes all of that container's vectors while swallowing exceptions, so each vector gets a close
 * attempt.
 */
package io.siren.federate.core.io.rowset;

import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.util.IOUtils;

public abstract class AbstractRowSet implements RowSet {
    protected VectorContainer container;

    public AbstractRowSet(VectorContainer container) {
        this.container = container;
    }

    @Override
    public int getRowCount() {
        return container.getRecordCount();
    }

    @Override
    public Schema getSchema() {
        return container.getSchema();
    }

    @Override
    public void close() {
        IOUtils.closeWhileHandlingException(container.vectors);
    }
}
