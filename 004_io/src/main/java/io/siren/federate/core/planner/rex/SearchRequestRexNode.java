/*
 * Wraps an Elasticsearch SearchRequest and an optional request id as a Calcite expression node. A
 * request can then travel through the planner as a call operand, and TableSearchScan reads it
 * back. Its digest shows only the id, while equality and hashing cover the request, type and id.
 */
package io.siren.federate.core.planner.rex;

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

public class SearchRequestRexNode extends RexNode
{
    private final SearchRequest searchRequest;
    private final RelDataType type;
    private final UUID searchRequestId;

    /**
     * Package-private, so nodes are made through SearchRequestRexBuilder or this package.
     */
    SearchRequestRexNode(SearchRequest searchRequest, UUID searchRequestId, RelDataType type) {
        this.searchRequest = searchRequest;
        this.type = type;
        this.searchRequestId = searchRequestId;
    }

    /**
     * Leaves the id null, so getSearchRequestId returns empty.
     */
    SearchRequestRexNode(SearchRequest searchRequest, RelDataType type)
    {
        this(searchRequest, null, type);
    }

    public SearchRequest getSearchRequest()
    {
        return searchRequest;
    }

    public Optional<UUID> getSearchRequestId()
    {
        return Optional.ofNullable(searchRequestId);
    }

    @Override
    public RelDataType getType() {
        return type;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // Visitors never receive this node itself: visitLiteral gets a literal of this node's type
        // created with SqlTypeName.NULL.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        return null;
    }

    @Override
    public String toString()
    {
        // The digest is built once and cached in the inherited field; later calls return it
        // unchanged.
        if (digest == null)
        {
            try
            {
                digest = new StringBuilder().append("SearchRequest{").append("id=").append(searchRequestId).append('}').toString();
            }
            catch (Exception e)
            {
                // This path returns without caching, so the next call tries to build the digest
                // again.
                return new StringBuilder()
                        .append("{ \"error\" : \"")
                        .append(ExceptionsHelper.convertToElastic(e).getDetailedMessage())
                        .append("\"}")
                        .toString();
            }
        }

        return digest;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two nodes with the same request and type but different ids are not equal.
        return obj instanceof SearchRequestRexNode
                && Objects.equals(searchRequest, ((SearchRequestRexNode) obj).getSearchRequest())
                && Objects.equals(type, ((SearchRequestRexNode) obj).getType())
                && Objects.equals(searchRequestId, ((SearchRequestRexNode) obj).searchRequestId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(searchRequest, type, searchRequestId);
    }
}
