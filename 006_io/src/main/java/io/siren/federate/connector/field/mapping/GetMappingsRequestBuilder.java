/*
 * Fluent builder for a GetMappingsRequest, run through GetMappingsAction2.INSTANCE and answered
 * with the standard GetMappingsResponse. The only setting offered is the list of indices, which is
 * written into the request made by the constructor.
 */
package io.siren.federate.connector.field.mapping;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class GetMappingsRequestBuilder
        extends ActionRequestBuilder<GetMappingsRequest, GetMappingsResponse> {

    public GetMappingsRequestBuilder(ElasticsearchClient client) {
        super(client, GetMappingsAction2.INSTANCE, new GetMappingsRequest());
    }

    public GetMappingsRequestBuilder setIndices(String... indices) {
        this.request.indices(indices);
        return this;
    }

}
