/*
 * Replaces each matched SirenJoin with a broadcast join built from the same left and right inputs,
 * condition and join type. It does not read the join's algorithm field, so a join that names
 * another algorithm is also turned into a broadcast join.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.planner.rel.BroadcastJoinFactory;
import io.siren.federate.core.planner.rel.SirenConvention;
import io.siren.federate.core.planner.rel.SirenJoin;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;

public class BroadcastJoinRule extends RelOptRule {

    public final static BroadcastJoinRule INSTANCE = new BroadcastJoinRule();

    BroadcastJoinRule() {
        super(operand(SirenJoin.class, none()), BroadcastJoinRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        return SirenConvention.INSTANCE;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SirenJoin logicalJoin = call.rel(0);
        final Join join = BroadcastJoinFactory.create(logicalJoin.getLeft(),
                logicalJoin.getRight(), logicalJoin.getCondition(), logicalJoin.getJoinType());

        call.transformTo(join);
    }
}
