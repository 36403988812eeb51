/*
 * Carries a query to rewrite and the id of the node that must rewrite it, and sends both over the
 * transport layer. A handler reads nodeId to decide whether to forward the request or rewrite it
 * locally, so both fields must be set before sending. The stream constructor and writeTo must keep
 * the same field order.
 */
package io.siren.federate.core.action.connector;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;

public class ConnectorRewriteRequest extends ActionRequest {

    private String nodeId;
    private QueryBuilder queryBuilder;

    protected ConnectorRewriteRequest() {
    }

    /**
     * Arguments come node id first; the order in which the fields are assigned does not matter.
     */
    protected ConnectorRewriteRequest(String nodeId, QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        this.nodeId = nodeId;
    }

    /**
     * Reads nodeId and then the named-writeable query, in the same order writeTo writes them; any
     * change to one must be mirrored in the other.
     */
    public ConnectorRewriteRequest(StreamInput in) throws IOException {
        super(in);
        this.nodeId = in.readString();
        this.queryBuilder = in.readNamedWriteable(QueryBuilder.class);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Gathers every problem instead of stopping at the first; with both fields null the
        // exception lists two errors, and with both set it returns null, meaning valid.
        ActionRequestValidationException validationException = null;

        if (queryBuilder == null) {
            validationException = ValidateActions.addValidationError("Query builder cannot be null", validationException);
        }

        if (nodeId == null) {
            validationException = ValidateActions.addValidationError("Node id cannot be null", validationException);
        }

        return validationException;
    }

    public final QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public final ConnectorRewriteRequest setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        return this;
    }

    public final String getNodeId() {
        return nodeId;
    }

    /**
     * The setters return this so calls can be chained, and they do not validate; a null only shows
     * up in validate() or on serialization.
     */
    public final ConnectorRewriteRequest setNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(nodeId);
        out.writeNamedWriteable(queryBuilder);
    }

    /**
     * Equality and hashCode both use the query and the node id, and only instances of exactly the
     * same class can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectorRewriteRequest that = (ConnectorRewriteRequest) o;
        return Objects.equals(queryBuilder, that.queryBuilder) && Objects.equals(nodeId, that.nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queryBuilder, nodeId);
    }

    @Override
    public String toString() {
        return "ConnectorRewriteRequest{" +
                "nodeId=" + nodeId +
                ", queryBuilder=" + queryBuilder +
                '}';
    }
}
