package io.siren.federate.core.planner.rewrite;

import java.util.List;

/**
 * Visits the nodes of a join tree. A node is visited with the results of its children, in child
 * order, or with null when it is visited before its children.
 */
public interface PlanVisitor<R> {

    R visit(SearchRequestNode node, List<R> children);

    R visit(JoinNode node, List<R> children);
}
