package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.rel.JoinConvention;
import io.siren.federate.core.planner.rel.CardinalityJoin;
import io.siren.federate.core.planner.rel.AlgorithmJoin;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class HashJoinRule extends RelOptRule {

    public static final HashJoinRule INSTANCE =
            new HashJoinRule();

    private HashJoinRule() {
        super(operand(AlgorithmJoin.class, none()), HashJoinRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        // The result is in the federated convention.
        return JoinConvention.convention;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // Fires on every AlgorithmJoin regardless of its join algorithm. It rebuilds it as a hash
        // join with the same inputs, condition and join type.
        AlgorithmJoin logicalJoin = call.rel(0);
        Join join = CardinalityJoin.create(logicalJoin.getLeft(), logicalJoin.getRight(),
                logicalJoin.getCondition(), logicalJoin.getJoinType());
        call.transformTo(join);
    }
}
