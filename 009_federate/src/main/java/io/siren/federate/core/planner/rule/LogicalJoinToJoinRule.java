package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.rel.BroadcastJoinNode;
import io.siren.federate.core.planner.rel.LogicalJoinNode;
import io.siren.federate.core.planner.rel.PlannerConvention;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * A rule that converts a logical join into a broadcast join.
 */
public class LogicalJoinToJoinRule extends RelOptRule {

    public static final LogicalJoinToJoinRule INSTANCE = new LogicalJoinToJoinRule();

    LogicalJoinToJoinRule() {
        // Matches any LogicalJoinNode whatever its chosen algorithm, with no constraint on its
        // inputs.
        super(RelOptRule.operand(LogicalJoinNode.class, RelOptRule.none()),
                LogicalJoinToJoinRule.class.getSimpleName());
    }

    /**
     * Nodes produced by this rule are in the planner convention.
     */
    public Convention getOutConvention() {
        return PlannerConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        LogicalJoinNode logicalJoin = relOptRuleCall.rel(0);

        // Always a broadcast join; inputs keep their left and right order, and the condition and
        // join type are copied unchanged.
        final Join join =  BroadcastJoinNode.create(
                logicalJoin.getLeft(),
                logicalJoin.getRight(), logicalJoin.getCondition(),
                logicalJoin.getJoinType()
        );

        relOptRuleCall.transformTo(join);
    }

}
