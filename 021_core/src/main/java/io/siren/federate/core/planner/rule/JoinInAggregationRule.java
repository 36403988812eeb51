/*
 * Throws a PlannerException when an EsScan directly over an EsProject over a HashJoin lies inside
 * an aggregation. Outside aggregations the pattern is accepted and no new node is registered.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.EsProject;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.join.JoinUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class JoinInAggregationRule extends RelOptRule {
    public static final String PROJECTION_ERROR_MESSAGE = "Unable to project fields in a join inside an aggregation";

    public static final JoinInAggregationRule INSTANCE = new JoinInAggregationRule();

    private JoinInAggregationRule() {
        super(
                operand(
                        EsScan.class,
                        operand(EsProject.class,
                                operand(HashJoin.class,
                                        any()))),
                JoinInAggregationRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        EsScan origScan = call.rel(0);

        // Matching the pattern is not an error on its own; only the aggregation check decides.
        if (JoinUtils.isInsideAggregation(origScan)) {
            throw new PlannerException(PROJECTION_ERROR_MESSAGE);
        }

    }
}
