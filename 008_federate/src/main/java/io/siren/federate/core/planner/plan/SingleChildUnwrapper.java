/*
 * On leaving a clause whose child is a bool node with exactly one clause, lifts that inner
 * clause's child up to the outer clause. If the inner clause is negated, the outer negation is
 * flipped, so a negated clause over a negated inner clause becomes positive.
 */
package io.siren.federate.core.planner.plan;

public class SingleChildUnwrapper implements TreeVisitor {

    @Override
    public BoolClause exitUnary(BoolClause treeNode) {
        if (treeNode.getChild() instanceof AbstractQuery.BoolQuery booleanOperator) {
            // The inner clause's occur is dropped; only the outer clause's occur remains.
            if (booleanOperator.getChildren().size() == 1) {
                BoolClause unaryOperatorExpressionTreeNode =
                        (BoolClause) booleanOperator.getChildren().get(0);
                BoolClause copy = treeNode.withChild(unaryOperatorExpressionTreeNode.getChild());
                if (unaryOperatorExpressionTreeNode.isNegative()) {
                    copy.toggleNegation();
                }
                return copy;
            }
        }
        return treeNode;
    }
}
