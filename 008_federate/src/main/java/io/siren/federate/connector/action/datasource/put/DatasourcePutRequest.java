/*
 * Carries a datasource id together with one typed Configuration to be stored. A request is filled
 * either from a REST body through parseSource, where a top-level key selects the
 * ConfigurationType, or from the transport stream, where the type id string comes before the
 * configuration's fields. validate adds each message the configuration reports to the parent's
 * errors. writeTo writes in the order the stream constructor reads.
 */
package io.siren.federate.connector.action.datasource.put;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequest;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequestBuilder;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.ConfigurationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class DatasourcePutRequest extends ConfigDocumentPutRequest<DatasourcePutRequest> {

    /**
     * Null until parseSource, setConfiguration or the stream constructor sets it; validate reports
     * it when missing and writeTo requires it.
     */
    private Configuration configuration;

    public DatasourcePutRequest() {}

    public DatasourcePutRequest(String id, BytesReference source, XContentType xContentType) {
        super(id, source, xContentType);
    }

    public DatasourcePutRequest(StreamInput in) throws IOException {
        super(in);
        // writeTo puts the type id string first, so it is read first here to pick the
        // ConfigurationType that then reads its own fields.
        configuration = ConfigurationType.find(in.readString()).newConfiguration(in);
    }

    @Override
    protected final DatasourcePutRequest self() {
        return this;
    }

    public DatasourcePutRequest setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public DatasourcePutRequest parseSource(BytesReference source, XContentType xContentType) {
        // The true flag keeps the body's key order, so keys are visited as written.
        var sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
        // each top-level key names the configuration type, its value holds that type's settings
        sourceMap.forEach((sourceKey, sourceValue) -> {
            var type = ConfigurationType.find(sourceKey);
            // A value that is not an object, such as a string or number, fails here after the type
            // lookup.
            if (!(sourceValue instanceof Map)) throw new IllegalArgumentException(String.format("[%s] must be an object.", sourceKey));
            // Each key replaces the previous configuration, so a body with two top-level keys
            // keeps only the one visited last.
            configuration = type.newConfiguration((Map<String, Object>) sourceValue);
        });
        // A body of {} visits no key, so it fails here instead of reaching validate.
        if (sourceMap.isEmpty() || configuration == null) throw new IllegalArgumentException("Empty datasource is not allowed.");
        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Starts from the parent's errors, which may be null; addValidationError creates the
        // exception on first use, so id and configuration problems come back together.
        var validationException = super.validate();
        if (configuration != null) {
            var configurationErrors = new ArrayList<String>();
            configuration.validate((Consumer<String>) configurationErrors::add);
            for (var errorMessage: configurationErrors) {
                validationException = ValidateActions.addValidationError(errorMessage, validationException);
            }
        } else {
            validationException = ValidateActions.addValidationError("the type of the datasource is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The order must mirror the stream constructor: parent fields, then the type id string,
        // then the configuration's own fields.
        super.writeTo(out);
        out.writeString(configuration.getType().getId());
        configuration.writeTo(out);
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and hashCode use only id and configuration; no other state held by the parent
        // is compared.
        if (!(other instanceof DatasourcePutRequest o)) return false;
        return Objects.equals(getId(), o.getId()) &&
                Objects.equals(getConfiguration(), o.getConfiguration());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getConfiguration());
    }

    public static class DatasourcePutRequestBuilder extends ConfigDocumentPutRequestBuilder<DatasourcePutRequest> {
        public DatasourcePutRequestBuilder(ElasticsearchClient client, DatasourcePutAction putAction) {
            super(client, putAction, new DatasourcePutRequest());
        }
    }

}
