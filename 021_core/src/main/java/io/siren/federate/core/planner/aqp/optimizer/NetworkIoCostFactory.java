/*
 * Adds a way to build a cost from network and io amounts alone.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import org.apache.calcite.plan.RelOptCostFactory;

public interface NetworkIoCostFactory extends RelOptCostFactory {
  NetworkIoCost create(double network, double io);
}
