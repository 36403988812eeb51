/*
 * Names a datasource by id and, optionally, a catalog, schema and resource within it, and carries
 * them between nodes. Only the id is required. The other three may each be null and are written as
 * optional strings, so the reader and the writer must keep the order id, catalog, schema,
 * resource.
 */
package io.siren.federate.connector.action.metadata;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * Asks for the metadata of one resource of a datasource, found by catalog, schema and name.
 */
public class ResourceMetadataRequest extends ActionRequest {

    private final String id;
    private final String catalog;
    private final String schema;
    private final String resource;

    public ResourceMetadataRequest(final String id, @Nullable final String catalog, @Nullable final String schema,
                                   @Nullable final String resource) {
        this.id = id;
        this.catalog = catalog;
        this.schema = schema;
        this.resource = resource;
    }

    public ResourceMetadataRequest(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.catalog = in.readOptionalString();
        this.schema = in.readOptionalString();
        this.resource = in.readOptionalString();
    }

    public String getId() {
        return id;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        // Same order the stream constructor reads: one required string, then three optional ones.
        out.writeString(id);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeOptionalString(resource);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Both a null id and an empty id fail validation. A null catalog, schema or resource
        // passes, so code using the getters must allow for null.
        if (id == null || id.isEmpty()) {
            return ValidateActions.addValidationError("[id] is missing.", null);
        }
        return null;
    }
}
