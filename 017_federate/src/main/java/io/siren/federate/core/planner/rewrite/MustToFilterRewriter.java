/*
 * Turns MUST clauses into FILTER clauses in any bool group that lies anywhere below a FILTER
 * clause. A counter is raised in enterClause and lowered in exitClause for each FILTER clause, and
 * it tracks whether the traversal is inside a filter. While that counter is positive,
 * enterCompound rewrites the direct children of each bool group it enters.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.List;

/**
 * Traverses the tree looking for {@link CompoundNode.BoolGroup} operators nested under a {@link Occur#FILTER}
 * {@link BoolClause} and replaces their {@link Occur#MUST} occurrences with {@link Occur#FILTER} occurrences.
 */
public class MustToFilterRewriter implements ExpressionVisitor {

    /**
     * Counts the FILTER clauses that enclose the current node; it stays correct only if each
     * enterClause is matched by an exitClause for the same clause, so an instance carries state
     * between calls.
     */
    private int filterDepth = 0;

    @Override
    public BoolClause enterClause(BoolClause treeNode) {
        if (treeNode.getOccur().equals(Occur.FILTER)) {
            filterDepth++;
        }
        return treeNode;
    }

    @Override
    public BoolClause exitClause(BoolClause treeNode) {
        if (treeNode.getOccur().equals(Occur.FILTER)) {
            filterDepth--;
        }
        return treeNode;
    }

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
        if (filterDepth > 0 && treeNode instanceof CompoundNode.BoolGroup) {
            CompoundNode.BoolGroup booleanOperator = (CompoundNode.BoolGroup) treeNode;
            boolean hasNewChildren = false;
            List<ExpressionNode<?>> newChildren = new ArrayList<>(booleanOperator.getChildren().size());
            for (ExpressionNode<?> expressionTreeNode : booleanOperator.getChildren()) {
                BoolClause unaryOperatorNode = (BoolClause) expressionTreeNode;
                // Example: under a FILTER clause, bool[MUST a, MUST NOT b, SHOULD c] becomes
                // bool[FILTER a, FILTER NOT b, SHOULD c]; the negation and the child carry over,
                // and the other occurrences stay as they are.
                if (unaryOperatorNode.getOccur().equals(Occur.MUST)) {
                    BoolClause newUnaryOperatorNode = new BoolClause(Occur.FILTER, unaryOperatorNode.negated());
                    newUnaryOperatorNode.setChild(unaryOperatorNode.getChild());
                    newChildren.add(newUnaryOperatorNode);
                    hasNewChildren = true;
                } else {
                    newChildren.add(unaryOperatorNode);
                }
            }
            return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
        } else {
            return treeNode;
        }
    }
}
