package io.siren.federate.core.io.collector;

/**
 * Collector manager whose TupleCollectors target
 * one or more nodes.
 *
 */
public interface TargetNodesCollectorManager extends TupleCollectorManager {

	/**
	 * The factory calls this with resolved node ids sorted in ascending order.
	 */
	void setTargetNodes(String[] targetNodes);

	String[] getTargetNodes();
}
