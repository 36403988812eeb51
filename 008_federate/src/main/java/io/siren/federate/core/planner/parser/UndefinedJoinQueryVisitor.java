package io.siren.federate.core.planner.parser;

import io.siren.federate.core.planner.join2.AlgoJoin;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

/**
 * Finds the joins of a logical plan whose algorithm the request left open: an {@link AlgoJoin}
 * without an algorithm type. Such a plan needs the cost-based join selection.
 */
public class UndefinedJoinQueryVisitor extends RelVisitor {

    private boolean undefinedJoin;

    public boolean containsUndefinedJoin(RelNode root) {
        undefinedJoin = false;
        go(root);
        return undefinedJoin;
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
        if (node instanceof AlgoJoin join && join.getAlgoType() == null) {
            undefinedJoin = true;
            return;
        }
        super.visit(node, ordinal, parent);
    }
}
