package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;

/**
 * {@link RelOptCostFactory} that can also create network costs.
 *
 */
public interface NetworkCostFactory extends RelOptCostFactory {
    /**
     * Returns a cost carrying the given network amount.
     */
    RelOptCost makeNetworkCost(double network);
}
