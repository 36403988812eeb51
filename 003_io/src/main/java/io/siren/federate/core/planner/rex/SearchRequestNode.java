/*
 * Carries an Elasticsearch SearchRequest, the row type it yields and an optional request id inside
 * a Calcite expression tree, so it can stand where a RexNode is expected. The planner sees the row
 * type as the node's type, and a RexVisitor sees the node as a null literal of that type. Equality
 * and hashing use all three fields, and the text form embeds the request's source as JSON.
 */
package io.siren.federate.core.planner.rex;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

public class SearchRequestNode extends RexNode {
    private final SearchRequest searchRequest;
    private final RelDataType rowType;
    private final UUID searchRequestId;

    SearchRequestNode(SearchRequest searchRequest, UUID searchRequestId, RelDataType rowType) {
        this.searchRequest = searchRequest;
        this.rowType = rowType;
        this.searchRequestId = searchRequestId;
    }

    SearchRequestNode(SearchRequest searchRequest, RelDataType rowType) {
        this(searchRequest, null, rowType);
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    /**
     * The id is null when the node is built through the two-argument constructor, so callers get
     * an empty Optional rather than null.
     */
    public Optional<UUID> getSearchRequestId() {
        return Optional.ofNullable(searchRequestId);
    }

    @Override
    public RelDataType getType() {
        return rowType;
    }

    @Override
    public <R> R accept(RexVisitor<R> rexVisitor) {
        // The visitor gets a new NULL-typed literal of the row type, not this node, so its result
        // depends only on the row type.
        return rexVisitor.visitLiteral(RexLiteral.fromJdbcString(rowType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> rexBiVisitor, P p) {
        return null;
    }

    @Override
    public String toString() {
        // The digest is computed once and kept in the inherited field. A failure returns an error
        // string without storing it, so the next call tries the serialization again.
        if (digest == null) {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                // Expects the request to have a source, whose query and options are written as
                // JSON into the builder.
                searchRequest.source().toXContent(builder, ToXContent.EMPTY_PARAMS);
                digest = "SearchRequest{" +
                         "id=" + (searchRequestId != null ? searchRequestId.toString() : "null") +
                         ", indices=" + Arrays.toString(searchRequest.indices()) +
                         ", source=" + Strings.toString(builder) +
                         '}';
            } catch (Exception e) {
                return "{ \"error\" : \"" + ExceptionsHelper.unwrapCause(e) + "\"}";
            }
        }
        return digest;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchRequestNode &&
               Objects.equals(searchRequest, ((SearchRequestNode) obj).getSearchRequest()) &&
               Objects.equals(rowType, ((SearchRequestNode) obj).getType()) &&
               Objects.equals(searchRequestId, ((SearchRequestNode) obj).getSearchRequestId().orElse(null));
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchRequest, rowType, searchRequestId);
    }
}
