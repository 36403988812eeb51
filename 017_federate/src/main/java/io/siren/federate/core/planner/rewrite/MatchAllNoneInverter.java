package io.siren.federate.core.planner.rewrite;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

/**
 * Traverses the tree looking for MatchAll and MatchNone {@link QueryOperand}'s inside
 * a NOT {@link BoolClause}. It inverts their negation semantics.
 * <p>
 * A negated MatchAll becomes a non-negated MatchNone
 * and a negated MatchNone becomes a non-negated MatchAll.
 * </p>
 */
public class MatchAllNoneInverter implements ExpressionVisitor {

    /**
     * NOT MatchAll becomes MatchNone and NOT MatchNone becomes MatchAll, with the negation
     * cleared. Later passes therefore see only plain MatchAll/MatchNone operands.
     */
    @Override
    public BoolClause enterClause(BoolClause treeNode) {
        BoolClause copy = null;
        if (treeNode.getChild() instanceof QueryOperand<?>) {
            QueryOperand<?> operandExpressionTreeNode = (QueryOperand<?>) treeNode.getChild();
            if (operandExpressionTreeNode.getOperand() instanceof MatchAllQueryBuilder) {
                if (treeNode.isNegated()) {
                    // The node returned by withChild is the one toggled, so treeNode itself is not
                    // flipped.
                    copy = treeNode.withChild(new QueryOperand<>(new MatchNoneQueryBuilder()));
                    copy.toggleNegated();
                }
            } else {
                if (operandExpressionTreeNode.getOperand() instanceof MatchNoneQueryBuilder) {
                    if (treeNode.isNegated()) {
                        copy = treeNode.withChild(new QueryOperand<>(new MatchAllQueryBuilder()));
                        copy.toggleNegated();
                    }
                }
            }
        }
        // Non-negated clauses and other operands pass through unchanged.
        return copy != null ? copy : treeNode;
    }
}
