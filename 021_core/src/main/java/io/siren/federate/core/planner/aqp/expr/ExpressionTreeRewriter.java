package io.siren.federate.core.planner.aqp.expr;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Interface for rewriting the expressions based on the rules
 * 
 */
public interface ExpressionTreeRewriter {
    /**
     * Rewrites an operator node; makes no modification by default.
     */
    default ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
        // Every hook returns its input unchanged by default, so a rewriter overrides only the
        // hooks it needs.
        return treeNode;
    }

    /**
     * Called when leaving an operator node, after its children; makes no modification by default.
     */
    default ExprTreeNode exitOperator(ExprTreeNode treeNode) {
        return treeNode;
    }

    /**
     * Leaves the leaf node intact
     */
    default <O extends QueryBuilder> LeafNode<O> visitLeaf(LeafNode<O> treeNode) {
        return treeNode;
    }

    /**
     * Does nothing by default when entering a clause
     */
    default BoolClause enterUnary(BoolClause treeNode) {
        // MustToFilterRewriter relies on each enterUnary being matched by an exitUnary for the
        // same clause to keep its depth count right.
        return treeNode;
    }

    /**
     * Does nothing by default when exiting a clause
     */
    default BoolClause exitUnary(BoolClause treeNode) {
        return treeNode;
    }

}
