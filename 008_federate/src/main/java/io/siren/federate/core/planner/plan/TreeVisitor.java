/*
 * Hooks a tree walk calls for each node kind. Each default returns its argument unchanged, so an
 * implementation overrides only the hooks it needs and returns either the node to keep or a
 * replacement.
 */
package io.siren.federate.core.planner.plan;

import org.elasticsearch.index.query.QueryBuilder;

public interface TreeVisitor {

  default AggregatedExpressionNode visitAggregation(final AggregatedExpressionNode treeNode) {
    return treeNode;
  }

  default AggregatedExpressionNode leaveAggregation(final AggregatedExpressionNode treeNode) {
    return treeNode;
  }

  default AbstractQuery visitNode(final AbstractQuery treeNode) {
    return treeNode;
  }

  default AbstractQuery rewriteNode(final AbstractQuery treeNode) {
    return treeNode;
  }

  default <O extends QueryBuilder> QueryOperandNode<O> visitLeaf(final QueryOperandNode<O> treeNode) {
    return treeNode;
  }

  default BoolClause enterUnary(final BoolClause treeNode) {
    return treeNode;
  }

  default BoolClause exitUnary(final BoolClause treeNode) {
    return treeNode;
  }

}
