package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;

public interface CostFactory extends RelOptCostFactory {
	/**
	 * Builds a cost from a network amount alone, with no io.
	 */
	public default RelOptCost createCost(double nreq) {
		return createCost(nreq, 0);
	}

	/**
	 * Builds a cost from a network amount and an io amount.
	 */
	public RelOptCost createCost(double network, double io);
}
