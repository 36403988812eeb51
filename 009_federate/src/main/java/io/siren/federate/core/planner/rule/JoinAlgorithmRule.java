/*
 * Turns a logical join node into the physical join node for the algorithm it already carries:
 * broadcast, hash or merge, each built from the same inputs, condition and join type. A join with
 * no algorithm is left untouched, and a merge join fails planning when the planner context says
 * merge joins are disabled.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoinNode;
import io.siren.federate.core.planner.rel.HashJoinNode;
import io.siren.federate.core.planner.rel.LogicalJoinNode;
import io.siren.federate.core.planner.rel.MergeJoinNode;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Rule to decide which algorithm to use for joins.
 */
public class JoinAlgorithmRule extends RelOptRule {

    public static final JoinAlgorithmRule INSTANCE = new JoinAlgorithmRule();

    JoinAlgorithmRule() {
        super(operand(LogicalJoinNode.class, RelOptRule.none()),
                JoinAlgorithmRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        // Implementation notes :
        // we only create the join implementation matching the algorithm of the logical join
        boolean disableMergeJoin = relOptRuleCall.getPlanner().getContext().unwrap(Boolean.class);

        LogicalJoinNode logicalJoin = relOptRuleCall.rel(0);

        // No algorithm means nothing is registered and the logical join stays in the plan
        // unchanged.
        if (logicalJoin.getAlgorithm() == null) {
            return;
        }

        Join join;
        switch (logicalJoin.getAlgorithm()) {
            case BROADCAST_JOIN:
                join = BroadcastJoinNode.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(), logicalJoin.getCondition(),
                        logicalJoin.getJoinType()
                );
                break;
            case HASH_JOIN:
                join = HashJoinNode.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(), logicalJoin.getCondition(),
                        logicalJoin.getJoinType()
                );
                break;
            case MERGE_JOIN:
                // The flag comes from the planner context, which must carry a Boolean: unwrapping
                // none would give null, and unboxing it throws before any join is handled.
                if (disableMergeJoin) {
                    throw new PlannerException("Merge join is disabled");
                }
                join = MergeJoinNode.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(), logicalJoin.getCondition(),
                        logicalJoin.getJoinType()
                );
                break;
            default:
                // Any other algorithm value is a planning error that names the value.
                throw new PlannerException("The join algorithm [{}] is not supported", logicalJoin.getAlgorithm());
        }

        relOptRuleCall.transformTo(join);
    }

}
