package io.siren.federate.core.planner.relational.optimizer.cost;

import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.relational.optimizer.CostValue;
import io.siren.federate.core.planner.logical.cost.estimate.EstimateQuery;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

/**
 * Base class for all the cost estimator
 *
 * @param <R> the instance of {@link RelNode} that this estimator support
 */
public abstract class CostEstimator<R extends RelNode> {
    /**
     * UNIT_COST weighs each row read; INDEX_IO_FACTOR weighs each right row of an index join at
     * 500 units.
     */
    public static final double UNIT_COST = 1.0d;
    public static final double INDEX_IO_FACTOR = 500.0d;
    /**
     * One helper and one factory serve every estimator instance; per-query data arrives through
     * CostContext.
     */
    protected static final EstimateQuery helper = new EstimateQuery();
    protected static final CostValue.CostFactory costFactory = new CostValue.CostFactory();

    protected CostEstimator() {
    }

    public abstract RelOptCost estimate(R relNode, CostContext context);
}
