/*
 * Carries a request to create or replace a stored ingestion configuration, identified by the id
 * from the config-document base request. parseSource turns the REST body into IngestionProperties,
 * and validate adds the properties' own errors to the base checks. On the wire the request is the
 * base fields, then the literal tag "ingest", then the properties. The stream constructor reads
 * them back in that same order. The nested builder starts from an empty request, which callers
 * then fill.
 */
package io.siren.federate.connector.action.put;

import io.siren.federate.connector.action.ingestion.put.PutIngestionAction;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequest;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequestBuilder;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class PutIngestionRequest extends ConfigDocumentPutRequest<PutIngestionRequest> {
    /**
     * Null until parseSource, setIngestion or the stream constructor fills it; validate reports a
     * missing value while it is still null.
     */
    private IngestionProperties ingestion;

    public PutIngestionRequest() {
    }

    public PutIngestionRequest(final String id, final BytesReference content, final XContentType xContentType) {
        super(id, content, xContentType);
    }

    public PutIngestionRequest(final StreamInput input) throws IOException {
        super(input);

        // The tag written by writeTo must come right after the base fields; any other string means
        // the stream holds some other kind of document, so reading stops with an IOException.
        final String type = input.readString();
        if (!"ingest".equals(type)) {
            throw new IOException("Wrong type: " + type +
                    ". \"ingest\" was expected.");
        }
        this.ingestion = IngestionProperties.readFrom(input).build();
    }

    /**
     * Provides the correct instance when inherited.
     *
     * @return instance of {@link PutIngestionRequest}
     */
    @Override
    protected PutIngestionRequest self() {
        return this;
    }

    /**
     * Sets the ingestion properties.
     *
     * @param ingestionProperties the properties of the ingestion
     * @return object instance
     */
    public PutIngestionRequest setIngestion(final IngestionProperties ingestionProperties) {
        this.ingestion = ingestionProperties;
        return this;
    }

    public IngestionProperties getIngestion() {
        return ingestion;
    }

    @Override
    public PutIngestionRequest parseSource(final BytesReference content, final XContentType xContentType) {
        // The body becomes an ordered map that may hold only the single key "ingest" with an
        // object value; e.g. {"ingest": {...}} sets the properties, {"ingest": 5} fails with
        // "[ingest] must be an object." and {"other": 1} fails as an unknown attribute.
        final Map<String, Object> jsonParsed = XContentHelper
                .convertToMap(content, true, xContentType).v2();

        jsonParsed.forEach((k, v) -> {
            if ("ingest".equals(k)) {
                if (v instanceof Map) {
                    this.ingestion = IngestionProperties.fromMap((Map<String, Object>) v).build();
                } else {
                    throw new IllegalArgumentException(String.format("[%s] must be an object.", k));
                }
            } else {
                throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", k));
            }
        });
        // An empty body such as {} never enters the loop above, so it is rejected here even if
        // setIngestion was called before.
        if (jsonParsed.isEmpty() || ingestion == null) {
            throw new IllegalArgumentException("Empty ingestion is not allowed.");
        }

        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the base checks, which may return null; addValidationError creates the
        // exception on first use, so errors from both levels end up in one exception.
        ActionRequestValidationException exception = super.validate();
        if (ingestion != null) {
            final List<String> errors = new ArrayList<>();
            // The properties report each problem through the callback; the messages are collected
            // first and then appended in the order reported.
            ingestion.validate(errors::add);
            for (String msg : errors) {
                exception = ValidateActions.addValidationError(msg, exception);
            }
        } else {
            // A request that was never given properties fails validation here with a single error.
            exception = ValidateActions.addValidationError("the type of the ingestion is missing.", exception);
        }
        return exception;
    }

    /**
     * Serialize to the output stream.
     *
     * @param out stream output
     * @throws IOException when unable to write into the output stream
     */
    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        // the type first, using a string
        out.writeString("ingest");
        // then the ingestion properties
        ingestion.writeTo(out);
    }


    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof PutIngestionRequest)) {
            return false;
        }

        final PutIngestionRequest other = (PutIngestionRequest) o;

        // Equality and the hash use only the id and the properties, ignoring every other field
        // inherited from the base request.
        return Objects.equals(getId(), other.getId()) &&
                Objects.equals(getIngestion(), other.getIngestion());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getIngestion());
    }


    public static class PutIngestionRequestBuilder extends ConfigDocumentPutRequestBuilder<PutIngestionRequest> {

        public PutIngestionRequestBuilder(final ElasticsearchClient client, final PutIngestionAction putIngestionAction) {
            // Hands the base builder a fresh empty request, so its ingestion stays null until the
            // caller supplies a body or properties.
            super(client, putIngestionAction, new PutIngestionRequest());
        }
    }
}
