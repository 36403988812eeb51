/*
 * Builds search requests for the standard transport search action, carrying an EsSearchRequest
 * that may be copied from an existing SearchRequest. The with methods set profiling, a job ID and
 * a point-in-time ID, and each returns the builder for chaining. The source body is created
 * lazily, the first time it is needed.
 */
package io.siren.federate.core.searchcontext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class PointInTimeSearchRequestBuilder extends ActionRequestBuilder<EsSearchRequest, SearchResponse> {
    public PointInTimeSearchRequestBuilder(ElasticsearchClient client) {
        super(client, TransportSearchAction.TYPE, new EsSearchRequest());
    }

    public PointInTimeSearchRequestBuilder(ElasticsearchClient client, SearchRequest sourceRequest) {
        super(client, TransportSearchAction.TYPE, new EsSearchRequest(sourceRequest));
    }

    public PointInTimeSearchRequestBuilder withProfile() {
        request.setProfile(true);
        return this;
    }

    public SearchSourceBuilder getOrCreateSource() {
        if (request.source() == null) {
            request.source(new SearchSourceBuilder());
        }
        return request.source();
    }

    public PointInTimeSearchRequestBuilder withJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    /**
     * Creates a source body if none exists, so a point in time can be set before any query is
     * added; the encoded ID is passed through as given.
     */
    public PointInTimeSearchRequestBuilder withPointInTime(String encodedId) {
        SearchSourceBuilder searchSourceBuilder = request.source();
        if (searchSourceBuilder == null) {
            searchSourceBuilder = new SearchSourceBuilder();
            request.source(searchSourceBuilder);
        }
        searchSourceBuilder.pointInTimeBuilder(new PointInTimeBuilder(encodedId));
        return this;
    }

    @Override
    public String toString() {
        // Calling toString also creates an empty source when none is set.
        return getOrCreateSource().toString();
    }
}
