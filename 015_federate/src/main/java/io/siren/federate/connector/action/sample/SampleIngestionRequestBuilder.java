/*
 * Fluent builder that fills an empty SampleIngestionRequest field by field for a client call; each
 * setter writes straight into the request and returns the builder for chaining.
 */
package io.siren.federate.connector.action.sample;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class SampleIngestionRequestBuilder
        extends ActionRequestBuilder<SampleIngestionRequest, SampleIngestionResponse> {

    public SampleIngestionRequestBuilder(final ElasticsearchClient client, final ActionType<SampleIngestionResponse> action) {
        // The fresh request has a row limit and text size of 0, so callers must set both to
        // positive values or validation fails.
        super(client, action, new SampleIngestionRequest());
    }

    public SampleIngestionRequestBuilder setId(final String id) {
        this.request.setId(id);
        return this;
    }

    public SampleIngestionRequestBuilder setQuery(final String query) {
        request.setQuery(query);
        return this;
    }

    public SampleIngestionRequestBuilder setRowLimit(final int rowLimit) {
        request.setRowLimit(rowLimit);
        return this;
    }

    public SampleIngestionRequestBuilder setMaxTextSize(final int maxTextSize) {
        request.setMaxTextSize(maxTextSize);
        return this;
    }
}
