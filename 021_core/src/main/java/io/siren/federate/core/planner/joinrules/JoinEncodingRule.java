/*
 * For each AbstractEsJoin matched in a HepPlanner pass, unwraps both inputs as DeweyPathNode scans
 * and marks their join-key fields and id encodings from the join condition. It changes the scans'
 * field settings in place and never calls transformTo, so the plan shape stays the same.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.physical.DeweyPathNode;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rex.RexCall;

public final class JoinEncodingRule extends RelOptRule {

    public static final JoinEncodingRule INSTANCE = new JoinEncodingRule();

    private JoinEncodingRule(){
        super(operand(AbstractEsJoin.class,
                        null,none()),
                JoinEncodingRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final AbstractEsJoin join = call.rel(0);
        // Inputs in a HepPlanner graph are HepRelVertex wrappers, so this cast needs that planner;
        // a non-DeweyPathNode side fails with ClassCastException.
        final DeweyPathNode leftScan = (DeweyPathNode) ((HepRelVertex) join.getLeft()).getCurrentRel();
        final DeweyPathNode rightScan = (DeweyPathNode) ((HepRelVertex) join.getRight()).getCurrentRel();
        final RexCall rexCall = (RexCall) join.getCondition();
        JoinEncodingUtil.encodeJoinFields(leftScan, rightScan, rexCall);
    }

}
