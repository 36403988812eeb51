/*
 * Builds a FederateSearchJoinRequest around a SearchRequestBuilder whose request is the same
 * SearchRequest the join request holds. Settings made through getSearchRequestBuilder therefore
 * change the join request itself. Context ids are set separately with withContextIds.
 */
package org.elasticsearch.action.search;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.SearchShardTarget;

public class FederateSearchJoinRequestBuilder extends ActionRequestBuilder<FederateSearchJoinRequest, SearchResponse> {

    private final SearchRequestBuilder searchRequestBuilder;

    public FederateSearchJoinRequestBuilder(ElasticsearchClient client, FederateSearchAction action) {
        // Creates a fresh search builder, then wraps its request through the constructor below.
        this(client, action, new SearchRequestBuilder(client));
    }

    /**
     * Constructs a new search request builder copying the settings of the provided source request.
     */
    public FederateSearchJoinRequestBuilder(ElasticsearchClient client, FederateSearchAction action, SearchRequest sourceRequest) {
        // Copies settings one by one from sourceRequest into the new builder's own request;
        // sourceRequest itself is not wrapped or changed.
        this(client, action);
        searchRequestBuilder.setIndices(sourceRequest.indices());
        searchRequestBuilder.setIndicesOptions(sourceRequest.indicesOptions());
        searchRequestBuilder.setPreference(sourceRequest.preference());
        searchRequestBuilder.setRequestCache(sourceRequest.requestCache());
        searchRequestBuilder.setRouting(sourceRequest.routing());
        searchRequestBuilder.setScroll(sourceRequest.scroll());
        searchRequestBuilder.setSearchType(sourceRequest.searchType());
        searchRequestBuilder.setSource(sourceRequest.source());
        searchRequestBuilder.setBatchedReduceSize(sourceRequest.getBatchedReduceSize());
        searchRequestBuilder.setMaxConcurrentShardRequests(sourceRequest.getMaxConcurrentShardRequests());
        searchRequestBuilder.setPreFilterShardSize(sourceRequest.getPreFilterShardSize());
        // Left unset when null, so the transport action later applies the service default.
        if (sourceRequest.allowPartialSearchResults() != null) {
            searchRequestBuilder.setAllowPartialSearchResults(sourceRequest.allowPartialSearchResults());
        }
    }

    public FederateSearchJoinRequestBuilder(ElasticsearchClient client, FederateSearchAction action, SearchRequestBuilder search) {
        // The join request wraps search.request() directly rather than a copy.
        this(client, action, search, new FederateSearchJoinRequest((SearchRequest) search.request()));
    }

    private FederateSearchJoinRequestBuilder(ElasticsearchClient client, FederateSearchAction action, SearchRequestBuilder source, FederateSearchJoinRequest searchJoinRequest) {
        super(client, action, searchJoinRequest);
        this.searchRequestBuilder = source;
    }

    public SearchRequestBuilder getSearchRequestBuilder() {
        return searchRequestBuilder;
    }

    public FederateSearchJoinRequestBuilder withContextIds(final Map<SearchShardTarget, Long> contextIds) {
        request.setContextIds(contextIds);
        return this;
    }

    @Override
    public String toString() {
        // Shows only the inner search builder, not the context ids.
        return searchRequestBuilder.toString();
    }
}
