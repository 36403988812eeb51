package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.sql.logical.PlanVisitor;
import io.siren.federate.core.planner.plan.AggregatedExpressionNode;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule blocks the usage of queries that project from a joined index in
 * an aggregation.
 *
 * For each aggregation, we make sure there is no projection from the join:
 * the dewey paths of all inner joins are collected, and an aggregation that
 * contains a join at one of these dewey paths is rejected.
 */
public final class AggregationJoinRule implements PlanRule {

    public static final String AGGREGATION_PROJECTION_ERROR = "Unable to project fields in a join inside an aggregation";

    /**
     * The rule holds no state, so one instance can be shared.
     */
    public static final AggregationJoinRule INSTANCE = new AggregationJoinRule();

    /**
     * Matches every singleton exchange. apply does nothing unless the scan's query tree is an
     * aggregated expression.
     */
    @Override
    public boolean matches(PlanNode node) {
        return isSingleton(node);
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var scan = (LogicalTableFunctionScan) node.getInput(0);
        if (scan.getRexSearchRequest().getExpressionTree() instanceof AggregatedExpressionNode aggregationsExpressionTreeNode) {
            List<DeweyPath> deweyPathOfInnerJoins = new ArrayList<>();
            // get all inner joins dewey path and verify that there are no aggregations projecting on these fields
            node.acceptVisitor(new PlanVisitor() {
                @Override
                public void enter(LogicalJoin logicalJoin) {
                    if (logicalJoin.isInnerJoin()) {
                        // we only take into account inner joins
                        deweyPathOfInnerJoins.add(logicalJoin.getDeweyPath());
                    }
                }
            });

            if (deweyPathOfInnerJoins.size() > 0) {
                // if there is no inner join, we assume the aggregations are valid
                // as none of them should be coming from a join

                // For each aggregation, we make sure we do not project from a field in a join.
                // The visitor will throw an exception if required

                aggregationsExpressionTreeNode.getAggregations()
                        .forEach((name, treeNode) -> treeNode.accept(new AggregationJoinVisitor(this, deweyPathOfInnerJoins)));
            }
        }

        return node;
    }

}
