/*
 * Callbacks for walking a parsed plan. Each node kind has a visit hook before its children and a
 * finish hook that combines the children's results. Defaults do nothing and return null, and null
 * results are dropped, so a visitor overrides only what it needs.
 */
package io.siren.federate.core.planner.aqp.parser;

import java.util.List;

public interface PlanVisitor<R> {

    default void visitSearch(IndexedSearchNode clusterNode) {
    }

    default R finishSearch(IndexedSearchNode clusterNode, List<R> children) {
        return null;
    }

    default void visitQueryJoin(SearchNode node) {
    }

    default R finishQueryJoin(SearchNode node, List<R> children) {
        return null;
    }


    default void visitAggsJoin(AggsJoinRequestNode node) {
    }

    default R finishAggsJoin(AggsJoinRequestNode node, List<R> children) {
        return null;
    }

}
