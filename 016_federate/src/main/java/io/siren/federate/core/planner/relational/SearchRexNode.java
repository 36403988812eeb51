/*
 * Holds a search request together with an expression tree as an opaque Calcite rex node. The node
 * carries these two through planning until buildSearchRequest writes the tree into the request as
 * its query. applyVisitor can rewrite the tree in place, and the cached digest is then reset so
 * toString reflects the change. Equality and hashing use only the tree and the type, never the
 * request.
 */
package io.siren.federate.core.planner.relational;

import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.support.SearchRequestCloner;

import java.util.Map;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * A RexNode that holds the search request and the expression tree from which the search operator will be
 * created.
 *
 */
public class SearchRexNode extends RexNode {

    /**
     * Not final, because applyVisitor replaces the tree.
     */
    private ExpressionTreeNode expressionTree;
    private final SearchRequest searchRequest;
    private final RelDataType rowType;

    public SearchRexNode(ExpressionTreeNode expressionTree, SearchRequest searchRequest, RelDataType type) {
        this.expressionTree = Objects.requireNonNull(expressionTree);
        this.searchRequest = Objects.requireNonNull(searchRequest);
        this.rowType = Objects.requireNonNull(type);
    }

    /**
     * The tree instance is shared with the copy, and only the request goes through the cloner.
     */
    public SearchRexNode copy(SearchRequestCloner searchRequestCloner) {
        return new SearchRexNode(expressionTree, searchRequestCloner.copy(searchRequest), rowType);
    }

    /**
     * Mutates the held request on every call and returns that same instance. source() must already
     * be set, or the call fails.
     */
    public SearchRequest buildSearchRequest() {
        searchRequest.source().query(ExpressionQueries.toQuery(expressionTree));
        return searchRequest;
    }

    public ExpressionTreeNode getExpressionTree() {
        return expressionTree;
    }

    public void applyVisitor(ExpressionTreeRewriter visitor) {
        expressionTree = expressionTree.accept(visitor);
        // toString caches the digest from the tree's hash, so without this reset it would keep
        // describing the old tree.
        digest = null;
    }

    public String getPreference() {
        return searchRequest.preference();
    }

    public Map<String, Object> getRuntimeMappings() {
        return searchRequest.source().runtimeMappings();
    }

    public SearchSourceBuilder setRuntimeMappings(Map<String, Object> runtimeMappings) {
        return searchRequest.source().runtimeMappings(runtimeMappings);
    }

    public IndicesOptions getIndicesOptions() {
        return searchRequest.indicesOptions();
    }

    public PointInTimeBuilder getPointInTimeBuilder() {
        return searchRequest.pointInTimeBuilder();
    }

    public String[] getIndices() {
        return searchRequest.indices();
    }

    @Override
    public RelDataType getType() {
        return rowType;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // Generic rex visitors see a NULL literal of rowType with an empty string value, never the
        // search contents.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(rowType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        // Returns null without calling the visitor.
        return null;
    }

    @Override
    public String toString() {
        // The digest depends only on the tree's hashCode, so two trees with equal hashes print the
        // same text.
        if (digest == null) {
            try {
                digest = new StringBuilder()
                        .append("SearchRequest")
                        .append("{")
                        .append(expressionTree.hashCode())
                        .append('}').toString();
            } catch (Exception e) {
                // The error text is returned but not cached, so the next call tries to build the
                // digest again.
                return new StringBuilder().append("{ \"error\" : \"").append(ExceptionsHelper.stackTrace(e)).append("\"}").toString();
            }
        }
        return digest;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes with equal trees and types are equal even when their search requests differ,
        // which matches hashCode below.
        return obj instanceof SearchRexNode rex
                && (Objects.equals(expressionTree, rex.getExpressionTree())
                        && Objects.equals(rowType, rex.getType()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(expressionTree, rowType);
    }
}
