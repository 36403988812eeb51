/*
 * Base class for the join cost estimators, which each return a future that pairs the join node
 * with its cost. It provides the IO weights and a single static row-count estimator and cost
 * factory, and all subclasses share these.
 */
package io.siren.federate.core.planner.aqp.cost;

import io.siren.federate.core.common.Pair;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.estimation.factory.CostFactory;
import io.siren.federate.core.planner.aqp.stats.RowCountEstimator;

import java.util.concurrent.CompletableFuture;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

public abstract class CostEstimator<R extends RelNode> {

    public static final double UNIT_IO_FACTOR = 1.0;
    /**
     * Used by the index join, which weights each right row by this factor plus UNIT_IO_FACTOR.
     */
    public static final double INDEX_IO_FACTOR = 500.0;

    protected static final RowCountEstimator rowCountEstimator = new RowCountEstimator();
    protected static final CostFactory costFactory = new CostFactory();

    protected CostEstimator() {
    }

    public abstract CompletableFuture<Pair<RelNode, RelOptCost>> estimateCost(final R relNode, final CostContext context);

}
