package io.siren.federate.connector.tables;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/** Connector get table action request. */
public class GetTableRequest extends ActionRequest {
    private String  id                  = null;
    private String  catalog             = null;
    private String  schema              = null;
    private String  resource            = null;

    /** Constructs a GetTableRequest. */
    public GetTableRequest() {
    }

    /**
     * Constructs a GetTableRequest.
     *
     * @param id The connection id - mandatory.
     * @param catalog The source catalog.
     * @param schema The source schema.
     * @param resource The source resource.
     */
    public GetTableRequest(final String id, final @Nullable String catalog, final @Nullable String schema, final String resource) {
        // Only the id is checked here. Catalog, schema and resource may be null, though validate()
        // still requires a resource.
        this.id       = Objects.requireNonNull(id);
        this.catalog  = catalog;
        this.schema   = schema;
        this.resource = resource;
    }

    /**
     * Constructs a GetTableRequest from an instance of {@link StreamInput}.
     *
     * @param in A StreamInput.
     * @throws IOException If an IOException occurs.
     */
    public GetTableRequest(final StreamInput in) throws IOException {
        super(in);
        // Field order must match writeTo: the id as a plain string, then catalog, schema and
        // resource as optional strings.
        this.id       = in.readString();
        this.catalog  = in.readOptionalString();
        this.schema   = in.readOptionalString();
        this.resource = in.readOptionalString();
    }

    /**
     * Returns the connection id.
     *
     * @return the connection id.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the connection id.
     *
     * @param id The connection id - mandatory.
     * @return This object, for easy chaining.
     */
    public GetTableRequest setId(final String id) {
        // Unlike the constructor, this accepts null; validate() reports a missing id.
        this.id = id;
        return this;
    }

    /**
     * Returns the source catalog.
     *
     * @return the source catalog.
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Sets the source catalog.
     *
     * @param catalog The source catalog.
     */
    public void setCatalog(final String catalog) {
        this.catalog = catalog;
    }

    /**
     * Returns the source schema.
     *
     * @return the source schema.
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the source schema.
     *
     * @param schema The source schema.
     */
    public void setSchema(final String schema) {
        this.schema = schema;
    }

    /**
     * Returns the source resource.
     *
     * @return the source resource.
     */
    public String getResource() {
        return resource;
    }

    /**
     * Sets the resource.
     *
     * @param table The source resource.
     */
    public void setResource(final String table) {
        this.resource = table;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // The id is written as a non-optional string, so it must be set before the request is
        // sent.
        out.writeString(id);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeOptionalString(resource);
    }

    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Errors are collected into one exception, so a request lacking both id and resource
        // reports both.
        if (id == null) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        if (resource == null) {
            validationException = ValidateActions.addValidationError("[resource] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GetTableRequest o)) {
            return false;
        }

        // All four fields take part, and two nulls compare equal.
        return Objects.equals(getId(), o.getId()) &&
               Objects.equals(getCatalog(), o.getCatalog()) &&
               Objects.equals(getSchema(), o.getSchema()) &&
               Objects.equals(getResource(), o.getResource());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getCatalog(), getSchema(), getResource());
    }
}
