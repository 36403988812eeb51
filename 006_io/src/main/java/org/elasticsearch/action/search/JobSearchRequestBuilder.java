/*
 * Fluent builder for a JobSearchRequest. Each setter changes the wrapped request and returns the
 * builder, so calls can be chained, and the search source is created the first time it is needed.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class JobSearchRequestBuilder extends ActionRequestBuilder<JobSearchRequest, SearchResponse> {

    public JobSearchRequestBuilder(ElasticsearchClient client, SearchAction action) {
        super(client, action, new JobSearchRequest());
    }

    /**
     * The new request is built from an existing search request.
     */
    public JobSearchRequestBuilder(ElasticsearchClient client, SearchAction action, SearchRequest sourceRequest) {
        super(client, action, new JobSearchRequest(sourceRequest));
    }

    /**
     * Only turns the flag on; nothing in this builder clears it.
     */
    public JobSearchRequestBuilder enableFlag() {
        request.setEnabled(true);
        return this;
    }

    public SearchSourceBuilder getOrCreateSource() {
        // Attaches a new empty source when none exists, so later changes to the returned builder
        // reach the request.
        if(request.source() == null) {
            request.source(new SearchSourceBuilder());
        }
        return request.source();
    }

    public JobSearchRequestBuilder withJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public JobSearchRequestBuilder withPointInTime(String encodedId) {
        // Creates and attaches a source if needed, as getOrCreateSource does, then sets the point
        // in time from the encoded id.
        SearchSourceBuilder searchSourceBuilder = request.source();
        if (searchSourceBuilder == null) {
            searchSourceBuilder = new SearchSourceBuilder();
            request.source(searchSourceBuilder);
        }
        searchSourceBuilder.pointInTimeBuilder(new PointInTimeBuilder(encodedId));
        return this;
    }

    public JobSearchRequestBuilder withInputDataIds(DataId[] inputDataIds) {
        request.setInputDataIds(inputDataIds);
        return this;
    }

    @Override
    public String toString() {
        // An empty source is shown when none is set, without attaching one to the request.
        SearchSourceBuilder source = request.source();
        return source != null ? source.toString() : new SearchSourceBuilder().toString();
    }

}
