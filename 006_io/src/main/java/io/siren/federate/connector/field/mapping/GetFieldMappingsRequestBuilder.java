/*
 * Fluent builder for a GetFieldMappingsRequest that is sent as FieldMappingsAction.INSTANCE and
 * answered with the standard GetFieldMappingsResponse. The constructor makes one request. The
 * setters fill in indices, field names and IndicesOptions, and each returns the builder for
 * chaining.
 */
package io.siren.federate.connector.field.mapping;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class GetFieldMappingsRequestBuilder
        extends ActionRequestBuilder<GetFieldMappingsRequest, GetFieldMappingsResponse> {

    public GetFieldMappingsRequestBuilder(ElasticsearchClient client) {
        super(client, FieldMappingsAction.INSTANCE, new GetFieldMappingsRequest());
    }

    public GetFieldMappingsRequestBuilder setIndices(String... indices) {
        this.request.indices(indices);
        return this;
    }

    public GetFieldMappingsRequestBuilder setFields(String... fields) {
        this.request.fields(fields);
        return this;
    }

    /**
     * IndicesOptions control how missing, closed or wildcard index names are resolved.
     */
    public GetFieldMappingsRequestBuilder setIndicesOptions(IndicesOptions indicesOptions) {
        this.request.indicesOptions(indicesOptions);
        return this;
    }
}
