/*
 * Base for collectors that take their schema from the owning manager, so all collectors made by
 * one manager report the same schema object.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.tuple.TupleSchema;

public abstract class BaseTupleCollector implements TupleCollector {

    protected final TupleCollectorManager collectorManager;

    public BaseTupleCollector(TupleCollectorManager tupleCollectorManager) {
        this.collectorManager = tupleCollectorManager;
    }

    @Override
    public TupleSchema getTupleSchema() {
        return collectorManager.getTupleSchema();
    }
}
