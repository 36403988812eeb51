/*
 * Rejects an aggregation tree that reaches a join node sitting at one of the inner-join dewey
 * paths gathered by AggregationJoinRule, by throwing a PlannerException with that rule's error
 * message; any other node is returned unchanged.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.AbstractQuery;
import io.siren.federate.core.planner.plan.TreeVisitor;

import java.util.List;

class AggregationJoinVisitor implements TreeVisitor {

    final List deweyPathOfInnerJoins;

    AggregationJoinVisitor(final AggregationJoinRule owner,
                           final List deweyPathOfInnerJoins) {
        this.deweyPathOfInnerJoins = deweyPathOfInnerJoins;
    }

    @Override
    public AbstractQuery visitNode(AbstractQuery treeNode) {
        if (treeNode instanceof AbstractQuery.JoinNodeQuery && deweyPathOfInnerJoins.contains(((AbstractQuery.JoinNodeQuery) treeNode).getDeweyPath())) {
            throw new PlannerException(AggregationJoinRule.AGGREGATION_PROJECTION_ERROR);
        }

        return treeNode;
    }
}
