/*
 * Carries an Elasticsearch search request and an optional id inside a Calcite expression tree.
 * Visitors see it as a null literal of its type, the id is exposed as an Optional, and the printed
 * form shows only the id, never the request body.
 */
package io.siren.federate.core.planner.rex;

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

/**
 * RexNode which encapsulates an Elasticsearch {@link SearchRequest}.
 */
public class SearchRequestRexNode extends RexNode {

    private final SearchRequest searchRequest;
    private final RelDataType relType;
    /**
     * Null when the two-argument constructor is used; getRequestId turns that into an empty
     * Optional.
     */
    private final UUID requestId;

    SearchRequestRexNode(SearchRequest searchRequest, UUID requestId, RelDataType relType) {
        this.searchRequest = searchRequest;
        this.relType = relType;
        this.requestId = requestId;
    }

    SearchRequestRexNode(SearchRequest searchRequest, RelDataType relType) {
        this(searchRequest, null, relType);
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public Optional<UUID> getRequestId() {
        return Optional.ofNullable(requestId);
    }

    @Override
    public RelDataType getType() {
        return relType;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // As with queries, a visitor is handed a fresh NULL-typed literal carrying this node's
        // type, so the wrapped request stays out of reach of expression visitors.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(relType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        // Returns null without calling the visitor, so a bi-visitor gets no result for this node.
        return null;
    }

    @Override
    public String toString() {
        // The digest is cached on the first call; with no id it reads SearchRequest{id=null}, so
        // all nodes without an id print the same.
        if (digest == null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                digest = stringBuilder.append("SearchRequest{").append("id=").append(requestId).append('}').toString();
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder();
                return stringBuilder.append("{ \"error\" : \"").append(ExceptionsHelper.detailedMessage(e)).append("\"}").toString();
            }
        }
        return digest;
    }
}
