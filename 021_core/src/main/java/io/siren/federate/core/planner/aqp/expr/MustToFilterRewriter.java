/*
 * Turns MUST clauses into FILTER clauses when they sit below a FILTER clause. The filterDepth
 * counter is shared state: enterUnary and exitUnary raise and lower it around each FILTER clause
 * and rewriteOperator reads it, so the traversal must call them in nesting order with every enter
 * matched by an exit.
 */
package io.siren.federate.core.planner.aqp.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewriter to convert must to filter operator based on the logic:
 * Convert must to filter if must is inside filter context
 * 
 */
public class MustToFilterRewriter implements ExpressionTreeRewriter {

    /**
     * FILTER clauses entered but not yet exited on the current path; zero means no enclosing
     * FILTER.
     */
    private int filterDepth = 0;

    @Override
    public BoolClause enterUnary(BoolClause treeNode) {
        if (treeNode.getClauseType().equals(BoolClause.ClauseType.FILTER)) {
            filterDepth++;
        }

        return treeNode;
    }

    @Override
    public BoolClause exitUnary(BoolClause treeNode) {
        if (treeNode.getClauseType().equals(BoolClause.ClauseType.FILTER)) {
            filterDepth--;
        }

        return treeNode;
    }

    @Override
    public ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
        // Outside any FILTER, or for operators other than bool nodes, the node is kept; each child
        // of a bool node is cast to BoolClause.
        if (filterDepth > 0 && treeNode instanceof ExprTreeNode.BoolTreeNode booleanOperator) {
            boolean hasNewChildren = false;
            List<ExpressionTreeNode> newChildren = new ArrayList<>(booleanOperator.children().size());
            for (ExpressionTreeNode expressionTreeNode : booleanOperator.children()) {
                BoolClause unaryOperatorNode = (BoolClause) expressionTreeNode;
                if (unaryOperatorNode.getClauseType().equals(BoolClause.ClauseType.MUST)) {
                    // Negation carries over, so a must_not clause, held as a negated MUST, becomes
                    // a negated FILTER with the same child.
                    BoolClause newUnaryOperatorNode = new BoolClause(BoolClause.ClauseType.FILTER, unaryOperatorNode.isNegated());
                    newUnaryOperatorNode.setChild(unaryOperatorNode.getChild());
                    newChildren.add(newUnaryOperatorNode);
                    hasNewChildren = true;
                } else {
                    newChildren.add(unaryOperatorNode);
                }
            }

            // When no child was MUST, the same node instance is returned.
            return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
        }

        return treeNode;
    }
}
