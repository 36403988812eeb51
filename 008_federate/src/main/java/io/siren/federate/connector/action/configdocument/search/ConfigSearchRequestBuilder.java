/*
 * Fluent setters over the wrapped ConfigSearchRequest. Each one writes a single paging or sort
 * value into the request and returns self(), so calls chain with the concrete builder type.
 */
package io.siren.federate.connector.action.configdocument.search;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Builds a paged and sorted search of config documents.
 */
public abstract class ConfigSearchRequestBuilder<Builder extends ConfigSearchRequestBuilder<Builder, Request, Response>,
        Request extends ConfigSearchRequest<Request>, Response extends ActionResponse> extends ActionRequestBuilder<Request, Response> {

    protected ConfigSearchRequestBuilder(ElasticsearchClient client, ActionType<Response> action, Request request) {
        super(client, action, request);
    }

    /**
     * Subclasses return this; the self-referencing type parameter lets the setters return the
     * subclass rather than this base type.
     */
    protected abstract Builder self();

    /**
     * Takes a boxed Integer and hands it to the request unchanged, null included.
     */
    public Builder setFrom(Integer from) {
        request.setFrom(from);
        return self();
    }

    public Builder setSize(Integer size) {
        request.setSize(size);
        return self();
    }

    public Builder setSortField(String sortField) {
        request.setSortField(sortField);
        return self();
    }

    public Builder setSortOrder(SortOrder sortOrder) {
        request.setSortOrder(sortOrder);
        return self();
    }
}
