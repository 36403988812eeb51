/*
 * Wraps an Elasticsearch search request as a Calcite row expression, so that a planned search can
 * sit inside a plan's expressions together with its row type, the Dewey path of its join and an
 * aggregation path. Calcite visitors see the node as a literal of SQL type NULL that carries the
 * row type, while two-argument visitors get null back. Equality and hashing use all four fields,
 * but the cached digest that toString prints names only the join path and the aggregation path.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.List;
import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.SearchRequest;

public class SearchRexNode extends RexNode {

    private final SearchRequest searchRequest;

    private final RelDataType rowType;

    private final DeweyPath joinDeweyPath;

    private final List<String> aggregationPath;

    /**
     * Package-private, so instances are built only from this package; the fields are stored as
     * given, without null checks.
     */
    SearchRexNode(SearchRequest searchRequest, DeweyPath joinDeweyPath, RelDataType type, List<String> aggregationPath) {
        this.searchRequest = searchRequest;
        this.rowType = type;
        this.joinDeweyPath = joinDeweyPath;
        this.aggregationPath = aggregationPath;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public List<String> getAggregationPath() {
        return aggregationPath;
    }

    public DeweyPath getJoinDeweyPath() {
        return joinDeweyPath;
    }

    @Override
    public RelDataType getType() {
        return rowType;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
       // Single-argument visitors are handed a NULL-typed literal of the row type instead of this
       // node, so they treat it as a constant.
       return visitor.visitLiteral(
               RexLiteral.fromJdbcString(rowType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        return null;
    }

    @Override
    public String toString() {
        // The digest is built once and cached in the inherited digest field. If building it
        // throws, a JSON-like error text holding the stack trace is returned and nothing is
        // cached, so the next call tries again.
        if (digest == null) {
            try {
                final StringBuilder stringBuilder = new StringBuilder();
                digest = stringBuilder.append("SearchRequest")
                        .append('{')
                        .append("id=")
                        .append(this.joinDeweyPath)
                        .append(", ")
                        .append("aggregationPath=")
                        .append(this.aggregationPath)
                        .append('}').toString();
            } catch (Exception e) {
                final StringBuilder stringBuilder = new StringBuilder();
                return stringBuilder
                        .append("{ \"error\" : \"")
                        .append(ExceptionsHelper.stackTrace(e))
                        .append("\"}").toString();
            }
        }
        return digest;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the same four fields that hashCode hashes, so equal nodes also hash alike.
        return obj instanceof SearchRexNode s
                && (
                Objects.equals(this.searchRequest, s.getSearchRequest())
                        && Objects.equals(this.rowType, s.getType())
                        && Objects.equals(this.aggregationPath, s.aggregationPath)
                        && Objects.equals(this.joinDeweyPath, s.getJoinDeweyPath())
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchRequest, rowType, joinDeweyPath, aggregationPath);
    }
}
