package io.siren.federate.core.planner.aqp.logical;

import io.siren.federate.core.planner.aqp.expr.BoolClause;
import io.siren.federate.core.planner.aqp.expr.ExprTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.expr.LeafNode;
import io.siren.federate.core.planner.aqp.expr.MustToFilterRewriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Pushes the filter context of a clause down the expression tree: below a FILTER clause no score
 * is used, so the MUST clauses there become FILTER clauses too.
 */
public final class FilterPushdown {

    private FilterPushdown() {
    }

    public static ExpressionTreeNode rewriteFilter(ExpressionTreeNode treeNode) {
        return treeNode.accept(new MustToFilterRewriter());
    }

    /**
     * A non-negated MUST root clause becomes a FILTER clause over the same child, so that the whole
     * tree is in filter context. Any other node is returned as it is.
     */
    public static ExpressionTreeNode toFilterClause(ExpressionTreeNode treeNode) {
        if (treeNode instanceof BoolClause clause && clause.isNegated() == false
                && clause.getClauseType() == BoolClause.ClauseType.MUST) {
            BoolClause filter = new BoolClause(BoolClause.ClauseType.FILTER, false);
            filter.setChild(clause.getChild());
            return filter;
        }
        return treeNode;
    }

    /**
     * The tree as a filter that a shard can check on its own: joins, and queries on one of the
     * given runtime fields, which the shard does not know, match every document instead. The
     * filter therefore matches at least the documents of the original query.
     */
    public static ExpressionTreeNode rewriteWithRuntimeFields(ExpressionTreeNode treeNode, Set<String> runtimeFields) {
        ExpressionTreeNode rewritten = toFilterClause(treeNode).accept(new ExpressionTreeRewriter() {
            @Override
            public BoolClause enterUnary(BoolClause clause) {
                ExpressionTreeNode child = clause.getChild();
                if (isUnknown(child, runtimeFields) || (clause.isNegated() && containsUnknown(child, runtimeFields))) {
                    // The negation is dropped too, since it would turn match_all into match_none.
                    BoolClause matchAll = new BoolClause(clause.getClauseType(), false);
                    matchAll.setChild(new LeafNode<>(QueryBuilders.matchAllQuery()));
                    return matchAll;
                }
                return clause;
            }
        });
        return rewriteFilter(rewritten);
    }

    private static boolean containsUnknown(ExpressionTreeNode node, Set<String> runtimeFields) {
        boolean[] found = new boolean[1];
        node.accept(new ExpressionTreeRewriter() {
            @Override
            public BoolClause enterUnary(BoolClause clause) {
                found[0] |= isUnknown(clause.getChild(), runtimeFields);
                return clause;
            }
        });
        return found[0];
    }

    private static boolean isUnknown(ExpressionTreeNode child, Set<String> runtimeFields) {
        return child instanceof ExprTreeNode.JoinExprNode
                || (child instanceof LeafNode<?> leaf && referencesAny(leaf.getQueryBuilder(), runtimeFields));
    }

    private static boolean referencesAny(QueryBuilder query, Set<String> fields) {
        if (fields.isEmpty()) {
            return false;
        }
        try (XContentBuilder builder = XContentFactory.jsonBuilder()) {
            query.toXContent(builder, ToXContent.EMPTY_PARAMS);
            Map<String, Object> map = XContentHelper.convertToMap(BytesReference.bytes(builder), false, XContentType.JSON).v2();
            return containsField(map, fields);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when a key of the map, or a string value, at any depth, is one of the fields.
     */
    private static boolean containsField(Object value, Set<String> fields) {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (fields.contains(entry.getKey()) || containsField(entry.getValue(), fields)) {
                    return true;
                }
            }
        } else if (value instanceof Collection<?> values) {
            for (Object element : values) {
                if (containsField(element, fields)) {
                    return true;
                }
            }
        } else if (value instanceof String string) {
            return fields.contains(string);
        }
        return false;
    }
}
