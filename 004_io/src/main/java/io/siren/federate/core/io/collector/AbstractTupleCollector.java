/*
 * Base tuple collector that keeps its manager and reports the manager's schema as its own, so all
 * collectors of one manager share one schema.
 */
package io.siren.federate.core.io.collector;

import org.apache.arrow.vector.types.pojo.Schema;

public abstract class AbstractTupleCollector implements TupleCollector {

	protected final AbstractTupleCollectorManager collectorManager;

	public AbstractTupleCollector( AbstractTupleCollectorManager tupleCollectorManager ) {
		this.collectorManager = tupleCollectorManager;
	}

	@Override
	public Schema getSchema() {
		return collectorManager.getSchema();
	}
}
