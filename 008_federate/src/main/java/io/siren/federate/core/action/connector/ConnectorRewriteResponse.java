/*
 * Holds the query returned by a connector rewrite and sends it back to the node that asked for it.
 * The query is sent as a named writeable.
 */
package io.siren.federate.core.action.connector;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;

public class ConnectorRewriteResponse extends ActionResponse {

    private final QueryBuilder query;

    public ConnectorRewriteResponse(StreamInput in) throws IOException {
        super(in);
        this.query = in.readNamedWriteable(QueryBuilder.class);
    }

    public ConnectorRewriteResponse(QueryBuilder queryBuilder) {
        this.query = queryBuilder;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Sends only the query as a named writeable, which the stream constructor reads back as a
        // QueryBuilder.
        out.writeNamedWriteable(query);
    }

}
