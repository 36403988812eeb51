/*
 * Replaces an AlgoJoin that carries an explicit algorithm type with the physical join of that
 * type. The new join keeps the original inputs, condition and join type. Joins with no type are
 * left for other rules. A multi-condition join is accepted only when INDEX_JOIN is requested; any
 * other type makes it throw before any node is built.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.IndexJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.join.NestedLoopJoin;
import io.siren.federate.core.planner.join.RoutingJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Converts a join to the algorithm that was explicitly requested for it.
 */
public final class ExplicitJoinAlgorithmRule extends RelOptRule {

    public static final ExplicitJoinAlgorithmRule INSTANCE = new ExplicitJoinAlgorithmRule();

    private ExplicitJoinAlgorithmRule() {
        super(operand(AlgoJoin.class,
                none()), ExplicitJoinAlgorithmRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AlgoJoin logicalJoin = call.rel(0);

        // With no requested type the rule registers nothing, so the join is left for the default
        // selection rules.
        if (logicalJoin.getAlgoType() == null) {
            return;
        }

        // Example: BROADCAST_JOIN on a join with two equality conditions throws
        // IllegalArgumentException naming BROADCAST_JOIN, while INDEX_JOIN on the same join
        // proceeds.
        if (!JoinUtils.isSingleCondition(logicalJoin) && !logicalJoin.getAlgoType().equals(JoinQueryBuilder.AlgoType.INDEX_JOIN)) {
            throw new IllegalArgumentException(
                    String.format("Multi condition is not supported by %s, use INDEX_JOIN instead.", logicalJoin.getAlgoType()));
        }

        Join join;
        switch (logicalJoin.getAlgoType()) {
            case BROADCAST_JOIN:
                join = BroadcastJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
                break;
            // A requested HASH_JOIN is built as a NestedLoopJoin.
            case HASH_JOIN:
                join = NestedLoopJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
                break;
            case INDEX_JOIN:
                join = IndexJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
                break;
            case ROUTING_JOIN:
                join = RoutingJoin.create(
                        logicalJoin.getLeft(),
                        logicalJoin.getRight(),
                        logicalJoin.getCondition(),
                        logicalJoin.getJoinType());
                break;
            // Any other enum value stops planning with a PlannerException that includes the
            // requested type.
            default:
                throw new PlannerException("The join algorithm [{}] is not supported", logicalJoin.getAlgoType());
        }
        // The new join is registered as equivalent to the AlgoJoin in the planner.
        call.transformTo(join);
    }
}
