/*
 * Matches any algorithm-tagged logical join and, through the rule call, replaces it with the
 * physical join its algorithm type names, keeping its inputs, condition and join type. The
 * non-equi check runs before any conversion, so a rejected join throws and the plan is left as it
 * was.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.IndexJoin;
import io.siren.federate.core.planner.join2.MultiIndexJoin;
import io.siren.federate.core.planner.join2.NestedLoopJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

/**
 * Converts a join to the algorithm that was requested for it. Joins without an algorithm are left
 * to {@link AggregationPushdownRule} or to the selection phase.
 */
public final class ScanPushdownRule extends RelOptRule {

    public static final ScanPushdownRule INSTANCE = new ScanPushdownRule();

    private ScanPushdownRule() {
        // none() puts no operand on the join's inputs, so the rule fires whatever they are.
        super(operand(AlgoJoin.class, none()), ScanPushdownRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final AlgoJoin logicalJoin = call.rel(0);
        final JoinQueryBuilder.AlgoType algoType = logicalJoin.getAlgoType();
        // Returning without calling transformTo keeps the join exactly as it is.
        if (algoType == null) {
            return;
        }
        // Only the index join runs a condition other than a single equality
        if (RelValidationUtils.isNonEquiJoin(logicalJoin) && algoType != JoinQueryBuilder.AlgoType.INDEX_JOIN) {
            // For example, a broadcast join with a multi-field condition fails here with a message
            // naming BROADCAST_JOIN and INDEX_JOIN.
            throw new IllegalArgumentException(
                    String.format("Multi condition is not supported by %s, use %s instead.", algoType, JoinQueryBuilder.AlgoType.INDEX_JOIN));
        }
        // A switch expression without a default must cover each enum constant; note HASH_JOIN maps
        // to NestedLoopJoin and ROUTING_JOIN to MultiIndexJoin.
        final Join join = switch (algoType) {
            case BROADCAST_JOIN -> BroadcastJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
            case HASH_JOIN -> NestedLoopJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
            case INDEX_JOIN -> IndexJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
            case ROUTING_JOIN -> MultiIndexJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
        };
        call.transformTo(join);
    }
}
