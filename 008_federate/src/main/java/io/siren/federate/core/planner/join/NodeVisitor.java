package io.siren.federate.core.planner.join;

import java.util.List;

/**
 * Visitor of a tree of {@link ParserNode}. preVisit is called on a node before its children,
 * visit after them with the results of the children.
 */
public interface NodeVisitor<R> {

    default void preVisit(PlanNodeImpl node) {
    }

    default void preVisit(JoinRequestNode node) {
    }

    R visit(PlanNodeImpl node, List<R> children);

    R visit(JoinRequestNode node, List<R> children);
}
