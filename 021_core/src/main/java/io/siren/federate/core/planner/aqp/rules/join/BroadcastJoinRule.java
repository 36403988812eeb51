/*
 * Marks an undecided logical join as a broadcast join when the broadcast check in the rules
 * package accepts it, discarding that check's error messages. The join is copied with the same
 * traits and inputs, leaving the original unchanged.
 */
package io.siren.federate.core.planner.aqp.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

public class BroadcastJoinRule extends JoinRule {

    @Override
    protected boolean matches(RelNode input) {
        LogicalJoin join = (LogicalJoin) input;
        return io.siren.federate.core.planner.aqp.rules.BroadcastJoinRule.checkBroadcastJoin(join, errors -> {});
    }

    @Override
    protected RelNode convert(RelNode input) {
        LogicalJoin join = (LogicalJoin) input;
        LogicalJoin copy = (LogicalJoin) join.copy(join.getTraitSet(), join.getInputs());
        copy.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
        return copy;
    }
}
