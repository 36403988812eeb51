package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

/**
 * A utility interface for {@link org.apache.calcite.plan.RelOptCost} that allows us
 * to get the individual costs components.
 *
 */
public interface NetworkCostView extends RelOptCost {
    /**
     * The number of rows processed, always zero.
     * @return the number of rows processed.
     */
    default double getRows() {
        // Rows, CPU and IO are fixed at zero so that only the network figure tells costs apart.
        return 0.0;
    }

    /**
     * The network cost.
     * @return the network cost.
     */
    double getNetwork();

    /**
     * The CPU cost, always zero.
     * @return the CPU cost.
     */
    default double getCpu() {
        return 0.0;
    }

    /**
     * The disk IO cost, always zero.
     * @return the disk IO cost.
     */
    default double getIo() {
        return 0.0;
    }
}
