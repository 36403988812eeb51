/*
 * Hands the generic search builder a fresh DatasourceSearchRequest. Its type stays null, because
 * this builder has no setter for it. self() returns this, so the inherited paging and sort setters
 * chain with this builder's type.
 */
package io.siren.federate.connector.action.datasource.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builder over an empty DatasourceSearchRequest: a page of the stored datasources of every type.
 */
public class DatasourceSearchRequestBuilder
        extends ConfigSearchRequestBuilder<DatasourceSearchRequestBuilder, DatasourceSearchRequest, DatasourceSearchResponse> {

    public DatasourceSearchRequestBuilder(final ElasticsearchClient client, final ActionType<DatasourceSearchResponse> searchAction) {
        super(client, searchAction, new DatasourceSearchRequest());
    }

    @Override
    public DatasourceSearchRequestBuilder self() {
        return this;
    }
}
