package io.siren.federate.core.planner.parser;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.List;

/**
 * Completes the joins of a parsed request before their schemas are collected. Schema collection,
 * planning and the join rewriting read the fields of a join from its conditions: a join given by
 * its paths only, {@code "on": [left, right]}, joins on the equality of these two fields. A join
 * with neither cannot be planned.
 */
public class PlanFinalizer implements PlanVisitor<Void> {

    @Override
    public Void visit(SearchRequestNode node, List<Void> children) {
        return null;
    }

    @Override
    public Void visit(JoinNode node, List<Void> children) {
        final JoinQueryBuilder join = node.getJoinQueryBuilder();
        if (join.getConditions().isEmpty()) {
            final String[] paths = join.getJoinPaths();
            if (paths == null || paths.length != 2 || paths[0] == null || paths[1] == null) {
                throw new PlannerException("The join at {} has no join condition", node.getDeweyPath());
            }
            join.setConditions(List.of(new JoinConditionBuilder(paths[0], paths[1], Operator.EQ)));
        }
        return null;
    }
}
