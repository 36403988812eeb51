/*
 * Asks for a query to be rewritten on one named node. Both fields must be set before sending:
 * validate reports each one that is null. writeTo writes the node id as a plain string and the
 * query as a named writeable, and the stream constructor reads them back in that same order.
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

    /**
     * Id of the node that must perform the rewrite; the transport action forwards the request
     * there when it differs from the local node id.
     */
    private String nodeId;
    private QueryBuilder queryBuilder;

    /**
     * Empty request used by the builder; its fields stay null until the setters run, and validate
     * rejects it while either one is unset.
     */
    protected ConnectorRewriteRequest() {
    }

    protected ConnectorRewriteRequest(final String nodesId, final QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        this.nodeId = nodesId;
    }

    public ConnectorRewriteRequest(StreamInput in) throws IOException {
        super(in);
        this.nodeId = in.readString();
        this.queryBuilder = in.readNamedWriteable(QueryBuilder.class);
    }

    /**
     * Collects both problems in one exception instead of stopping at the first, and returns null
     * when the request is complete.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;

        if (queryBuilder == null) {
            validationException = ValidateActions.addValidationError("Query builder cannot be null",
                    validationException);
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

    public final ConnectorRewriteRequest setNodeId(final String nodesId) {
        this.nodeId = nodesId;
        return this;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(nodeId);
        out.writeNamedWriteable(queryBuilder);
    }

    /**
     * Equality requires the exact same class and compares only the query and the node id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectorRewriteRequest that = (ConnectorRewriteRequest) o;
        return Objects.equals(queryBuilder, that.queryBuilder) && Objects.equals(nodeId, that.nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queryBuilder, nodeId);
    }

    @Override
    public String toString() {
        return "ConnectorRewriteRequest{" + "nodeId=" + nodeId + ", queryBuilder=" + queryBuilder + "}";
    }

}
