package io.siren.federate.core.planner.plan;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Brings an expression tree to the form the planner works on, and turns it back into a query.
 * Nested boolean queries are flattened and single-clause ones unwrapped in both modes. When only
 * the matching documents count, the query is a filter: MUST clauses become FILTER, SHOULD clauses
 * next to a positive MUST or FILTER clause no longer decide a match and are dropped, duplicate
 * clauses are merged and match_all/match_none clauses simplified.
 */
public final class ExpressionNormalizer {

    /**
     * SCORING keeps the scores of the query; FILTERING is for a query whose scores are not used.
     */
    public enum NormalizationMode {
        SCORING,
        FILTERING
    }

    private ExpressionNormalizer() {
    }

    public static TreeNode normalize(TreeNode treeNode, NormalizationMode mode) {
        TreeNode normalized = treeNode;
        if (mode == NormalizationMode.FILTERING) {
            // The root clause becomes a FILTER clause, so the whole query is a filter context.
            if (normalized instanceof BoolClause root && root.getOccur() == BoolClause.Occur.MUST) {
                final BoolClause filter = new BoolClause(BoolClause.Occur.FILTER, root.isNegated());
                filter.setChild(root.getChild());
                normalized = filter;
            }
            normalized = normalized.accept(new FilterPushdownVisitor());
            normalized = normalized.accept(new ShouldToOptionalRewriter());
            normalized = normalized.accept(new OptionalChildRemover());
            normalized = normalized.accept(new ClauseDeduplicator());
            normalized = normalized.accept(new MatchAllNoneSimplifier());
        }
        normalized = normalized.accept(new BoolFlattener());
        return normalized.accept(new SingleChildUnwrapper());
    }

    /**
     * The query of the tree, normalized with its scores kept.
     */
    public static QueryBuilder normalize(TreeNode treeNode) {
        return toQueryBuilder(normalize(treeNode, NormalizationMode.SCORING));
    }

    public static QueryBuilder toQueryBuilder(TreeNode treeNode) {
        return QueryBuilderTransposer.transpose(treeNode);
    }
}
