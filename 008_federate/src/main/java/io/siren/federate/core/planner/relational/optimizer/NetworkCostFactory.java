package io.siren.federate.core.planner.relational.optimizer;

import org.apache.calcite.plan.RelOptCostFactory;

/**
 * Factory of the costs of a plan, which count its network transfers and its io.
 */
public interface NetworkCostFactory extends RelOptCostFactory {

    NetworkCost create(double network, double io);
}
