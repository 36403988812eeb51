/*
 * Builds an EsSearchRequest through the standard action request builder, either empty or seeded
 * from an existing SearchRequest. Setters change the wrapped request and return the builder for
 * chaining. getSource and withPointInTime create a SearchSourceBuilder when the request has none,
 * so toString and point-in-time settings always find a source.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.searchcontext.EsSearchRequest;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Custom implementation of search request builder that accepts EsSearchRequest
 */
public class FederateSearchRequestBuilder extends ActionRequestBuilder<EsSearchRequest, SearchResponse> {

    public FederateSearchRequestBuilder(ElasticsearchClient client, ActionType<SearchResponse> action) {
        super(client, action, new EsSearchRequest());
    }

    public FederateSearchRequestBuilder(ElasticsearchClient client, ActionType<SearchResponse> action, SearchRequest sourceRequest) {
        super(client, action, new EsSearchRequest(sourceRequest));
    }

    /**
     * Only turns on the request's profile setting; nothing else is changed.
     */
    public FederateSearchRequestBuilder enableRequestFlag() {
        this.request.setProfile(true);
        return this;
    }

    public SearchSourceBuilder getSource() {
        if (request.source() == null) {
            request.source(new SearchSourceBuilder());
        }
        return request.source();
    }

    public FederateSearchRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Specifies a point in time to execute this request against.
     */
    public FederateSearchRequestBuilder withPointInTime(String pointInTime) {
        // Unlike getSource, the request's source is read directly and filled in here when null.
        SearchSourceBuilder source = request.source();
        if (source == null) {
            source = new SearchSourceBuilder();
            request.source(source);
        }
        source.pointInTimeBuilder(new PointInTimeBuilder(pointInTime));
        return this;
    }

    @Override
    public String toString() {
        // On a fresh builder this installs an empty source as a side effect, because getSource
        // creates one when absent.
        return getSource().toString();
    }
}
