/*
 * Wraps an Elasticsearch search request as a Calcite RexNode so it can sit inside relational
 * expressions during planning. It carries an expression tree that rewriters may replace, the
 * search request whose settings the getters read, and the row type reported as the node's type.
 * Equality, hashing and the cached digest depend only on the tree and the row type. applyVisitor
 * clears the digest so the next toString rebuilds it.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.support.SearchRequestCopier;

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

public class SearchRex extends RexNode {

    /**
     * Not final, since applyVisitor swaps in the rewritten tree.
     */
    protected ExpressionTreeNode expressionTree;

    protected final SearchRequest searchRequest;
    protected final RelDataType rowType;

    protected SearchRex(ExpressionTreeNode expressionTree, SearchRequest searchRequest, RelDataType type) {
        // All three arguments are required; a null fails here with NullPointerException instead of
        // later in equals or toString.
        this.expressionTree = Objects.requireNonNull(expressionTree);
        this.searchRequest = Objects.requireNonNull(searchRequest);
        this.rowType = Objects.requireNonNull(type);
    }

    public SearchRex cloneWith(SearchRequestCopier searchRequestCloner) {
        // The tree and row type are shared with the copy; only the request goes through the
        // copier.
        return new SearchRex(expressionTree, searchRequestCloner.copy(searchRequest), rowType);
    }

    public ExpressionTreeNode getExpressionTree() {
        return expressionTree;
    }

    public void applyVisitor(ExpressionTreeRewriter visitor) {
        this.expressionTree = expressionTree.accept(visitor);
        // digest is Calcite's cached string form; clearing it stops toString from returning a hash
        // code taken from the old tree.
        this.digest = null;
    }

    public String getPreference() {
        return this.searchRequest.preference();
    }

    public Map<String, Object> getRuntimeMappings() {
        // Both reading and setting runtime mappings go through the request's source builder, so
        // they need source() to be set.
        return this.searchRequest.source().runtimeMappings();
    }

    public SearchSourceBuilder setRuntimeMappings(Map<String, Object> runtimeMappings) {
        return this.searchRequest.source().runtimeMappings(runtimeMappings);
    }

    public IndicesOptions getIndicesOptions() {
        return this.searchRequest.indicesOptions();
    }

    public PointInTimeBuilder getPointInTimeBuilder() {
        return this.searchRequest.pointInTimeBuilder();
    }

    public String[] getIndices() {
        return this.searchRequest.indices();
    }

    @Override
    public RelDataType getType() {
        return rowType;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // To a plain Rex visitor this node looks like a NULL literal of the row type, so generic
        // Calcite traversals need no special case for it.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(rowType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        return null;
    }

    @Override
    public String toString() {
        // The digest is built once and cached, and it holds only the tree's hash code. A later
        // applyVisitor clears it.
        if (digest == null) {
            try {
                final var stringBuilder = new StringBuilder();
                this.digest = stringBuilder.append("SearchRequest{")
                        .append(expressionTree.hashCode())
                        .append('}')
                        .toString();
            } catch (Exception e) {
                // On failure the error text is returned without being cached, so the next call
                // tries again.
                final var stringBuilder = new StringBuilder();
                return stringBuilder.append("{ \"error\" : \"")
                        .append(ExceptionsHelper.stackTrace(e))
                        .append("\"}")
                        .toString();
            }
        }
        return this.digest;
    }

    @Override
    public boolean equals(Object obj) {
        // The search request is left out, so two nodes over different requests but with the same
        // tree and row type compare equal, in line with hashCode.
        return obj instanceof SearchRex rex && (Objects.equals(expressionTree, rex.getExpressionTree()) &&
                Objects.equals(rowType,  rex.getType()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(expressionTree, rowType);
    }
}
