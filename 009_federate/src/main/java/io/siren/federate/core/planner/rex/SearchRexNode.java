/*
 * Wraps an Elasticsearch search request, with an optional request id, as a Calcite row-expression
 * node of a fixed type. Visitors see it as a null literal of that type, and its string form,
 * cached in the inherited digest, lists the id, indices, types and the JSON of the request's
 * source.
 */
package io.siren.federate.core.planner.rex;

import java.util.Arrays;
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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Represents a RexNode for a SearchRequest
 */
public class SearchRexNode extends RexNode {
    private final SearchRequest request;
    private final RelDataType type;
    /**
     * Null when the two-argument constructor is used; getRequestId exposes it as an Optional, so
     * callers must handle the empty case.
     */
    private final UUID requestId;

    SearchRexNode(SearchRequest searchRequest, UUID searchRequestId, RelDataType type) {
        this.request = searchRequest;
        this.type = type;
        this.requestId = searchRequestId;
    }

    SearchRexNode(SearchRequest searchRequest, RelDataType type) {
        this(searchRequest, null, type);
    }

    public SearchRequest getRequest() {
        return request;
    }
    public Optional<UUID> getRequestId() {
        return Optional.ofNullable(requestId);
    }

    @Override
    public RelDataType getType() {
        return type;
    }

    @Override
    public <R> R accept(RexVisitor<R> rRexVisitor) {
        // Visitors get a literal of this node's type built with SqlTypeName.NULL, not a visit
        // method of their own for this node.
        return rRexVisitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> rRexBiVisitor, P p) {
        return null;
    }

    @Override
    public String toString() {
        // Serialized once into a form such as SearchRequest{id=null, indices=[a], types=[],
        // source={...}}. On failure an error object is returned and nothing is cached, so a later
        // call retries.
        if (digest == null) {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                request.source().toXContent(builder, ToXContent.EMPTY_PARAMS);
                digest = "SearchRequest{" +
                        "id=" + (requestId != null ? requestId.toString() : "null") +
                        ", indices=" + Arrays.toString(request.indices())+
                        ", types=" + Arrays.toString(request.types())+
                        ", source=" + builder.string()+
                        '}';
            } catch (Exception e) {
                return "{ \"error\" : \""+ ExceptionsHelper.detailedMessage(e)+"\"}";
            }
        }
        return digest;
    }
}
