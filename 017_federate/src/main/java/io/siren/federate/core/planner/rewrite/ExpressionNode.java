package io.siren.federate.core.planner.rewrite;

import java.util.List;

/**
 * A node of the expression tree of a query, where T is the type of the node that accept returns
 * in its place.
 */
public interface ExpressionNode<T extends ExpressionNode<?>> {

    List<ExpressionNode<? extends ExpressionNode>> getChildren();

    /**
     * Visits this node and its children; returns this node when nothing changed, else the rewritten
     * node.
     */
    T accept(ExpressionVisitor visitor);
}
