package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCostFactory;

/**
 * Cost factory of the planner, whose costs count the network transfers and the io of a plan.
 */
public interface SirenCostFactory extends RelOptCostFactory {

    Cost makeCost(double network, double io);
}
