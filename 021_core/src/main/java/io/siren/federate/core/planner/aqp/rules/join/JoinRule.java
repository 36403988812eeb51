package io.siren.federate.core.planner.aqp.rules.join;

import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import org.apache.calcite.rel.RelNode;

/**
 * A join that already has an algorithm fails this check, so the first rule that converts it
 * decides.
 */
public abstract class JoinRule extends RelNodeRule {

    // Only joins whose algorithm has not been chosen yet are candidates.
    @Override
    protected boolean checkJoinNode(RelNode input) {
        if (input instanceof LogicalJoin) {
            return ((LogicalJoin) input).getAlgoType() == null;
        }
        return false;
    }
}
