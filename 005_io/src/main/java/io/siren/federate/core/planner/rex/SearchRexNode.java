/*
 * A Calcite expression node that carries an Elasticsearch SearchRequest, its join position and a
 * type, so a search can sit inside the planner's expression trees. SearchRexBuilder creates these
 * nodes. Equality and hashing use all three values, while the printed digest shows only the join
 * position.
 */
package io.siren.federate.core.planner.rex;

import io.siren.federate.core.planner.join.JoinPosition;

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
    private final RelDataType type;
    private final JoinPosition joinPosition;

    SearchRexNode(SearchRequest searchRequest, JoinPosition joinPosition, RelDataType type) {
        this.searchRequest = searchRequest;
        this.type = type;
        this.joinPosition = joinPosition;
    }

    /**
     * Used for a search with no join position, in which case the digest prints id=null.
     */
    SearchRexNode(SearchRequest searchRequest, RelDataType type) {
        this(searchRequest, null, type);
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public JoinPosition getJoinPosition() {
        return joinPosition;
    }

    @Override
    public RelDataType getType() {
        return type;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // Visitors never see the request itself; they receive a literal of SQL type NULL built
        // from this node's type, and the result is cast unchecked to R.
        return (R) visitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        // Bi-visitors always get null back, so callers must accept a null result here.
        return null;
    }

    @Override
    public String toString() {
        // The digest is built once and cached in the inherited field; for a position P the text
        // comes out as SearchRequest{id=P}, using P's toString.
        if (digest == null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                digest = stringBuilder.append("SearchRequest{")
                        .append("id=").append(joinPosition)
                        .append('}')
                        .toString();
            } catch (Exception e) {
                // When building the text throws, a small JSON error with the detailed message is
                // returned and the digest stays unset, so the next call tries again.
                StringBuilder stringBuilder = new StringBuilder();
                return stringBuilder.append("{ \"error\" : \"").append(ExceptionsHelper.detailedMessage(e)).append("\"}")
                        .toString();
            }
        }
        return digest;
    }

    @Override
    public boolean equals(Object obj) {

        return obj instanceof SearchRexNode
                && Objects.equals(searchRequest, ((SearchRexNode) obj).getSearchRequest())
                && Objects.equals(type, ((SearchRexNode) obj).getType())
                && Objects.equals(joinPosition, ((SearchRexNode) obj).getJoinPosition());
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchRequest, type, joinPosition);
    }


}
