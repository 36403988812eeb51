/*
 * Carries a PUT of an ingestion. parseSource turns a body whose only allowed top-level key is
 * "ingest" into IngestionProperties, and validate adds the superclass checks to whatever the
 * properties report. readFrom and writeTo put the literal "ingest" tag between the superclass data
 * and the properties. The constructors hand id, source, content type and version to the
 * superclass, while the properties live only in this class. Equality and hashing use only id,
 * version and properties, so the raw source bytes and content type play no part.
 */
package io.siren.federate.connector.ingestion.put;

import io.siren.federate.connector.document.create.AbstractDatasourceRequest;
import io.siren.federate.connector.document.create.AbstractDatasourceRequestBuilder;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

/**
 * Request for PUT of an ingestion in the connector.
 */
public class IngestionPutRequest extends AbstractDatasourceRequest<IngestionPutRequest> {

    /**
     * Ingestion properties.
     */
    private IngestionProperties ingestionProperties;

    /**
     * The properties stay null here, so validate reports a missing type until parseSource or
     * setIngestionProperties fills them.
     */
    public IngestionPutRequest() {
    }

    public IngestionPutRequest(String id, BytesReference source, XContentType xContentType, @Nullable Long version){
        super(id, source, xContentType, version);
    }

    /**
     * Returning this with the subclass type lets the superclass's fluent methods keep returning
     * IngestionPutRequest.
     */
    @Override
    protected IngestionPutRequest self() {
        return this;
    }

    /**
     * Set the ingestion properties.
     *
     * @param properties the ingestion properties
     * @return this request
     */
    public IngestionPutRequest setIngestionProperties(IngestionProperties properties) {
        this.ingestionProperties = properties;
        return this;
    }

    public IngestionProperties getIngestionProperties() {
        return ingestionProperties;
    }

    @Override
    public IngestionPutRequest parseSource(BytesReference source, XContentType xContentType) {
        // The second argument asks for an ordered map, so keys are visited in body order. In a
        // body such as {"foo": 1, "ingest": {...}}, the error therefore names foo.
        Map<String, Object> sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
        sourceMap.forEach((sourceKey, sourceValue) -> {
            // "ingest" is the only accepted key, and any other key aborts the whole parse with an
            // "Unknown attribute" error.
            if ("ingest".equals(sourceKey)) {
                // This check guards the unchecked cast below. For example, "ingest": "x" fails
                // with "[ingest] must be an object."
                if (!(sourceValue instanceof Map)) {
                    throw new IllegalArgumentException(String.format("[%s] must be an object.", sourceKey));
                }
                ingestionProperties = IngestionProperties.builder((Map<String, Object>) sourceValue).build();
            } else {
                throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", sourceKey));
            }
        });

        // A body of "{}" yields an empty map, so the loop never runs and the body is rejected here
        // rather than later in validate.
        if (sourceMap.isEmpty() || ingestionProperties == null) {
            throw new IllegalArgumentException("Empty ingestion is not allowed.");
        }
        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        // The superclass result may be null, which means no errors.
        // ValidateActions.addValidationError creates the exception the first time it is given
        // null, so a null return from this method still means the request is valid.
        ActionRequestValidationException v = super.validate();
        if (ingestionProperties != null) {
            List<String> validationErrors = new ArrayList<>();
            // The properties report each problem through a callback, and the problems are gathered
            // first and then appended in the order they were reported.
            ingestionProperties.validate(validationErrors::add);
            for (String validationError : validationErrors) {
                v = ValidateActions.addValidationError(validationError, v);
            }
        } else {
            v = ValidateActions.addValidationError("the type of the ingestion is missing.", v);
        }
        return v;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // The read order has to mirror writeTo: superclass fields, then the "ingest" tag, then the
        // properties. Any other tag string means the stream was not written by this class and is
        // refused.
        String type = in.readString();
        if (!"ingest".equals(type)) {
            throw new IOException("Wrong type: " + type + ". \"" + "ingest" + "\" was expected.");
        }
        ingestionProperties = IngestionProperties.builder(in).build();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString("ingest");
        // The properties must be set before this call, because there is no null marker on the
        // wire.
        ingestionProperties.writeTo(out);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof IngestionPutRequest)) {
            return false;
        }
        IngestionPutRequest o = (IngestionPutRequest) other;
        // Two requests built from different source bytes are equal when they parse to equal
        // properties with the same id and version.
        return Objects.equals(getId(), o.getId())
                && Objects.equals(getIngestionProperties(), o.getIngestionProperties())
                && Objects.equals(getVersion(), o.getVersion());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getVersion(), getIngestionProperties());
    }

    /**
     * Builder class for {@link IngestionPutRequest}.
     */
    public static class IngestionPutRequestBuilder
            extends AbstractDatasourceRequestBuilder<IngestionPutRequest> {

        /**
         * The builder starts from an empty request, so the properties come from parseSource or the
         * setter before sending.
         */
        IngestionPutRequestBuilder(ElasticsearchClient client, PutIngestionAction action) {
            super(client, action, new IngestionPutRequest());
        }
    }
}
