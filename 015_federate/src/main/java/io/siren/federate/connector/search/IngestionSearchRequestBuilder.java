/*
 * Fluent builder for IngestionSearchRequest: it starts from an empty request and adds a status
 * setter to the options of the parent builder. Each setter returns this, so calls can be chained
 * before execute.
 */
package io.siren.federate.connector.search;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;

public class IngestionSearchRequestBuilder
    extends ConfigSearchRequestBuilder<IngestionSearchRequestBuilder, IngestionSearchRequest, IngestionSearchResponse> {

    public IngestionSearchRequestBuilder(final ElasticsearchClient client, final ActionType<IngestionSearchResponse> searchAction) {
        super(client, searchAction, new IngestionSearchRequest());
    }

    @Override
    public IngestionSearchRequestBuilder self() {
        return this;
    }

    public IngestionSearchRequestBuilder setStatus(final Boolean status) {
        request.setStatus(status);
        return this;
    }

}
