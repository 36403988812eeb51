/*
 * A config search request that adds an optional ConfigurationType, read either from the REST
 * "type" parameter or from the stream. It asks for the full source of each hit. The type takes
 * part in serialisation, equals and hashCode.
 */
package io.siren.federate.connector.action.datasource.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;
import io.siren.federate.connector.datasource.ConfigurationType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

/**
 * A page of stored datasources, optionally only those of one configuration type.
 */
public class DatasourceSearchRequest extends ConfigSearchRequest<DatasourceSearchRequest> {

    public static final String TYPE_PARAM = "type";

    private ConfigurationType type;

    public DatasourceSearchRequest() {
    }

    /**
     * An unknown type id is rejected with an IllegalArgumentException.
     */
    public DatasourceSearchRequest(final RestRequest request) {
        super(request);
        final String typeId = request.param(TYPE_PARAM);
        // With no type parameter, type stays null; a value such as type=jdbc is looked up as an
        // enum constant with ConfigurationType.find.
        this.type = typeId == null ? null : ConfigurationType.find(typeId);
    }

    public DatasourceSearchRequest(final StreamInput in) throws IOException {
        super(in);
        // Read after the parent's fields as an optional enum, matching writeOptionalEnum in
        // writeTo, so a null type survives the round trip.
        this.type = in.readOptionalEnum(ConfigurationType.class);
    }

    public ConfigurationType getType() {
        return type;
    }

    @Override
    protected DatasourceSearchRequest self() {
        return this;
    }

    @Override
    protected FetchSourceContext fetchSourceContext() {
        // Asks for the full _source of every hit rather than a filtered part.
        return FetchSourceContext.FETCH_SOURCE;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalEnum(type);
    }

    @Override
    public boolean equals(final Object o) {
        // Enum constants are compared by identity, so == suffices. Two requests that differ only
        // in type are unequal, and hashCode folds the type in the same way.
        return o instanceof DatasourceSearchRequest other && super.equals(other) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type);
    }
}
