package io.siren.federate.core.planner.rewrite;

/**
 * Rewrite hooks called by {@link QueryNode#accept(TreeVisitor)}: simplify before the children are
 * visited, postVisit after. Each default returns the node unchanged, so a visitor overrides only
 * what it needs.
 */
public interface TreeVisitor {

    default <O extends QueryNode<O>> QueryNode<O> simplify(QueryNode<O> treeNode) {
        return treeNode;
    }

    default <O extends QueryNode<O>> QueryNode<O> postVisit(QueryNode<O> treeNode) {
        return treeNode;
    }
}
