/*
 * Carries the answer to a default query lookup back to the caller and renders it as JSON. The
 * stream constructor must read the fields in the same order writeTo writes them: id, found flag,
 * then the optional default query.
 */
package io.siren.federate.connector.action.index.defaultquery;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The default query of a virtual index.
 */
public class DefaultQueryResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final boolean found;
    private final String defaultQuery;

    /**
     * found is stored apart from defaultQuery, so a found index with a null default query can
     * still be represented.
     */
    public DefaultQueryResponse(final String id, final boolean found, @Nullable final String defaultQuery) {
        this.id = id;
        this.found = found;
        this.defaultQuery = defaultQuery;
    }

    public DefaultQueryResponse(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.found = in.readBoolean();
        this.defaultQuery = in.readOptionalString();
    }

    public boolean isFound() {
        return found;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(found);
        out.writeOptionalString(defaultQuery);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.field("_id", id);
        builder.field("found", found);
        // The default_query field is left out when there is no query. For example, id "v1" found
        // with no query renders as {"_id":"v1","found":true}.
        if (defaultQuery != null) {
            builder.field("default_query", defaultQuery);
        }
        return builder.endObject();
    }
}
