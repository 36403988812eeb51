package io.siren.federate.core.planner.rewrite;

/**
 * Traverses the tree looking for boosting, constant score, function score and script score
 * {@link CompoundNode} operators and replaces them with the child of their first
 * {@link BoolClause}.
 */
public class CompoundUnwrapper implements ExpressionVisitor {

    @Override
    public BoolClause exitClause(BoolClause treeNode) {
        if (treeNode.getChild() instanceof CompoundNode<?>) {
            CompoundNode<?> compoundOperator = (CompoundNode<?>) treeNode.getChild();
            // For boosting, the first child holds the positive query, since QueryBuilderTransposer
            // pops it last. Later children, along with boosts, scripts and functions, are dropped.
            if (compoundOperator instanceof CompoundNode.BoostingNode
                    || compoundOperator instanceof CompoundNode.ConstantScoreNode
                    || compoundOperator instanceof CompoundNode.FunctionScoreNode
                    || compoundOperator instanceof CompoundNode.ScriptScoreNode) {
                // At least one child is required, and it must be a BoolClause; otherwise this
                // throws.
                BoolClause unaryOperatorExpressionTreeNode = (BoolClause) compoundOperator.getChildren().get(0);
                return treeNode.withChild(unaryOperatorExpressionTreeNode.getChild());
            }
        }
        return treeNode;
    }
}
