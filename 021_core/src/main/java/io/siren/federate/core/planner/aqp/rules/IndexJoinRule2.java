package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;

/**
 * Sets the join's algo type to INDEX_JOIN when no algo type is chosen yet and the join
 * is multi-conditional or its left side is index-backed.
 */
public class IndexJoinRule2 implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        // The multi-conditional flag is only read here, so the rule that sets it must run in an
        // earlier pass. An algo type that is already set is never overridden.
        return node instanceof LogicalJoin &&
               ((LogicalJoin) node).getAlgoType() == null &&
               (((LogicalJoin) node).isMultiConditionalJoin() || PlanInspector.isIndexBacked(((LogicalJoin) node).getLeft()));
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        LogicalJoin join = (LogicalJoin) node;
        join.setAlgoType(JoinQueryBuilder.AlgoType.INDEX_JOIN);
        return join;
    }

}
