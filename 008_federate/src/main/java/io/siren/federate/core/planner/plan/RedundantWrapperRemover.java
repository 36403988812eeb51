package io.siren.federate.core.planner.plan;

/**
 * Replaces a boosting, constant score, script score or function-less function score child of a
 * clause with the child of its first clause.
 */
public class RedundantWrapperRemover implements TreeVisitor {

    @Override
    public BoolClause exitUnary(BoolClause treeNode) {
        if (treeNode.getChild() instanceof AbstractQuery compoundOperator
                && (compoundOperator instanceof AbstractQuery.BoostingQuery
                        || compoundOperator instanceof AbstractQuery.NotQuery
                        || (compoundOperator instanceof AbstractQuery.FunctionScoreQuery2 fscore
                                && fscore.getFilterFunctionBuilders().isEmpty())
                        || compoundOperator instanceof AbstractQuery.ScriptScoreQuery)) {
            // Only the first clause's child is kept; its occur and negation are dropped, as are
            // any further clauses. A wrapper with no children throws here.
            BoolClause unaryOperatorExpressionTreeNode =
                    (BoolClause) compoundOperator.getChildren().get(0);
            return treeNode.withChild(unaryOperatorExpressionTreeNode.getChild());
        }
        return treeNode;
    }
}
