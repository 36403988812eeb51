/*
 * Rewrites bool queries that sit below a FILTER clause so that their MUST clauses become FILTER
 * clauses with the same negation, while other clauses pass through. A depth counter is raised in
 * enterUnary and lowered in exitUnary for each FILTER clause, and visitNode reads it to know
 * whether it is inside a filter context. This only works if the walk pairs each enterUnary with an
 * exitUnary around that clause's subtree.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Inside a filter context, turns the MUST clauses of boolean queries into FILTER clauses, keeping their negation.
 */
public class FilterPushdownVisitor implements TreeVisitor {

  /**
   * Number of enclosing FILTER clauses; zero means the walk is outside any filter context.
   */
  private int filterDepth = 0;

  @Override
  public BoolClause enterUnary(BoolClause treeNode) {
    if (treeNode.getOccur().equals(BoolClause.Occur.FILTER)) {
      this.filterDepth++;
    }
    return treeNode;
  }

  @Override
  public BoolClause exitUnary(BoolClause treeNode) {
    if (treeNode.getOccur().equals(BoolClause.Occur.FILTER)) {
      this.filterDepth--;
    }
    return treeNode;
  }

  @Override
  public AbstractQuery visitNode(AbstractQuery treeNode) {
    if (filterDepth > 0 && treeNode instanceof AbstractQuery.BoolQuery) {
      final AbstractQuery.BoolQuery booleanOperator = (AbstractQuery.BoolQuery) treeNode;
      boolean hasNewChildren = false;
      List<TreeNode> newChildren = new ArrayList<>(booleanOperator.getChildren().size());
      for (final TreeNode expressionTreeNode : booleanOperator.getChildren()) {
        final BoolClause unaryOperatorNode = (BoolClause) expressionTreeNode;
        if (unaryOperatorNode.getOccur().equals(BoolClause.Occur.MUST)) {
          // The new clause takes over the old clause's child and keeps its negation, so a negated
          // MUST becomes a negated FILTER.
          final BoolClause newUnaryOperatorNode =
              new BoolClause(BoolClause.Occur.FILTER, unaryOperatorNode.isNegated());
          newUnaryOperatorNode.setChild(unaryOperatorNode.getChild());
          newChildren.add(newUnaryOperatorNode);
          hasNewChildren = true;
        } else {
          newChildren.add(unaryOperatorNode);
        }
      }
      // The original node is returned when no clause was MUST.
      return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
    } else {
      return treeNode;
    }
  }
}
