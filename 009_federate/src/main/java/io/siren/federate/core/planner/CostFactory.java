package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;

public interface CostFactory extends RelOptCostFactory {
	/**
	 * Builds a cost from a network amount alone.
	 */
	public RelOptCost createCost(double nreq);
}
