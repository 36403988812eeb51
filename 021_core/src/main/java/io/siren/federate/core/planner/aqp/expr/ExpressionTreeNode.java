package io.siren.federate.core.planner.aqp.expr;

import java.util.List;

/**
 * Base interface for nodes in the tree of query expressions.
 */
public interface ExpressionTreeNode {

  /**
   * Direct children; for operator nodes the rewriters cast each child to BoolClause.
   */
  List<ExpressionTreeNode> children();

  /**
   * Accepts the rewriter and returns the resulting node.
   */
  ExpressionTreeNode accept(ExpressionTreeRewriter visitor);

}
