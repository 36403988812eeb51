/*
 * Request builder for the join search action. It keeps a companion SearchRequestBuilder next to
 * the SearchJoinRequest that is actually sent. Every public constructor ends in the private one,
 * which passes the join request to the base builder. Context ids are attached with withContextIds,
 * and this must happen before the request is validated, because validation rejects a request
 * without them.
 */
package io.siren.federate.core.search;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.SearchShardTarget;

public class SearchJoinRequestBuilder extends ActionRequestBuilder<SearchJoinRequest, SearchResponse, SearchJoinRequestBuilder> {

    private final SearchRequestBuilder searchRequestBuilder;

    public SearchJoinRequestBuilder(ElasticsearchClient client, SearchJoinAction action) {
        // Starts from an empty search builder for the standard search action, then wraps that
        // builder's request.
        this(client, action, new SearchRequestBuilder(client, SearchAction.INSTANCE));
    }

    public SearchJoinRequestBuilder(ElasticsearchClient client, SearchJoinAction action, SearchRequest sourceRequest) {
        // Copies the listed settings from the source request onto the companion builder. Settings
        // not listed here, such as allowPartialSearchResults, are not carried over.
        this(client,action);
        searchRequestBuilder.setIndices(sourceRequest.indices());
        searchRequestBuilder.setTypes(sourceRequest.types());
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
    }

    public SearchJoinRequestBuilder(ElasticsearchClient client, SearchJoinAction action, SearchRequestBuilder search) {
        // The join request wraps whatever search.request() returns at construction time.
        this(client, action, search, new SearchJoinRequest(search.request()));
    }

    private SearchJoinRequestBuilder(ElasticsearchClient client, SearchJoinAction action, SearchRequestBuilder source, SearchJoinRequest searchJoin) {
        super(client, action, searchJoin);
        this.searchRequestBuilder = source;
    }

    public SearchRequestBuilder getSearchRequestBuilder() {
        return searchRequestBuilder;
    }

    /**
     * Stores the map on the join request itself; with null, the request fails validation.
     */
    public SearchJoinRequestBuilder withContextIds(Map<SearchShardTarget,Long> contextIds) {
        ((SearchJoinRequest)request).setContextIds(contextIds);
        return this;
    }

    @Override
    public String toString() {
        // The text shows only the search part, without the context ids.
        return searchRequestBuilder.toString();
    }
}
