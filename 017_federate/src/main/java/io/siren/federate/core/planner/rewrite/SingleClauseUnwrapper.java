package io.siren.federate.core.planner.rewrite;

/**
 * Traverses the tree looking for {@link CompoundNode.BoolGroup} operators having
 * a single {@link BoolClause} operator as a child and "unwraps" the latter.
 *
 * The negation of the outer {@link BoolClause} operator is merged with the inner one
 * forming a single {@link BoolClause} operator.
 *
 */
public class SingleClauseUnwrapper implements ExpressionVisitor {

    /**
     * The outer occurrence is kept and the inner one is dropped. Negations combine. For example,
     * NOT (bool [MUST NOT x]) becomes a non-negated clause on x, because the flag is toggled
     * twice.
     */
    @Override
    public BoolClause exitClause(BoolClause treeNode) {
        if (treeNode.getChild() instanceof CompoundNode.BoolGroup) {
            CompoundNode.BoolGroup booleanOperator = (CompoundNode.BoolGroup) treeNode.getChild();
            // Empty groups and groups with more than one child are left untouched.
            if (booleanOperator.getChildren().size() == 1) {
                BoolClause unaryOperatorExpressionTreeNode = (BoolClause) booleanOperator.getChildren().get(0);
                BoolClause copy = treeNode.withChild(unaryOperatorExpressionTreeNode.getChild());
                if (unaryOperatorExpressionTreeNode.isNegated()) {
                    copy.toggleNegated();
                }
                return copy;
            }
        }
        return treeNode;
    }
}
