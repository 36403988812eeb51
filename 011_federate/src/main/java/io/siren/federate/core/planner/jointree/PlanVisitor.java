/*
 * Visits plan nodes bottom-up: an optional pre-hook per node, then a step that combines the
 * children's results.
 */
package io.siren.federate.core.planner.jointree;

import java.util.List;

public interface PlanVisitor<R> {

    default void visitSearch(SearchNode node) {}

    R visitSearch(SearchNode node, List<R> children);

    default void visitJoin(JoinNode node) {}

    R visitJoin(JoinNode node, List<R> children);
}
