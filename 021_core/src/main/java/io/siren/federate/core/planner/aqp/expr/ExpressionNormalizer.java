package io.siren.federate.core.planner.aqp.expr;

import io.siren.federate.core.planner.aqp.logical.FilterPushdown;

/**
 * Brings an expression tree to the form the planner works on: clauses whose score is not used
 * become filters, and duplicate clauses of an operator are merged.
 */
public final class ExpressionNormalizer {

    /**
     * SCORING keeps the scores of the query; FILTERING is for requests that use no score, so the
     * whole query is a filter.
     */
    public enum NormalFormType {
        SCORING,
        FILTERING
    }

    private ExpressionNormalizer() {
    }

    public static ExpressionTreeNode normalize(ExpressionTreeNode treeNode, NormalFormType normalFormType) {
        ExpressionTreeNode normalized = treeNode;
        if (normalFormType == NormalFormType.FILTERING) {
            normalized = FilterPushdown.toFilterClause(normalized);
        }
        normalized = FilterPushdown.rewriteFilter(normalized);
        return normalized.accept(new DuplicateClauseMerger());
    }
}
