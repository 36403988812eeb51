/*
 * Exposes a plan cost's network amount, with CPU, io and rows defaulting to zero.
 */
package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

public interface PlanCost extends RelOptCost {
	double getNetwork();
	default double getCpu() { return 0.0; }
	default double getIo() { return 0.0; }
	default double getRows() { return 0.0; }
}
