/*
 * Base for tuple collectors: it keeps the owning manager and answers getSchema from it, so all
 * collectors of one manager report that manager's schema.
 */
package io.siren.federate.core.io.upload;

import org.apache.arrow.vector.types.pojo.Schema;

public abstract class AbstractCollector implements TupleCollector {

    protected final AbstractCollectorManager manager;

    public AbstractCollector(AbstractCollectorManager tupleCollectorManager) {
        this.manager = tupleCollectorManager;
    }

    @Override
    public Schema getSchema() {
        return manager.getSchema();
    }
}
