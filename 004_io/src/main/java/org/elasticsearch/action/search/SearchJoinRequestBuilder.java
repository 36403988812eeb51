/*
 * Builds a SearchJoinRequest alongside a SearchRequestBuilder that holds the search part. Every
 * public constructor ends in the private one, which wraps the search builder's own request.
 * Changes made through getSearchRequestBuilder() therefore land in the same SearchRequest that the
 * join request carries. The join-specific fields are set on the join request through chained
 * setters.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import io.siren.federate.core.common.job.context.ContextIdSet;
import io.siren.federate.core.io.data.DataId;

/**
 * Builder for a {@link SearchJoinRequest}.
 */
public class SearchJoinRequestBuilder extends ActionRequestBuilder<SearchJoinRequest, SearchResponse> {

	private final SearchRequestBuilder searchRequestBuilder;

	public SearchJoinRequestBuilder(final ElasticsearchClient client, final FederateSearchAction action) {
		this(client, action, new SearchRequestBuilder(client, SearchAction.INSTANCE));
	}

	/**
	 * Copies the source request's settings one by one into the fresh inner request; the source
	 * request object itself is not wrapped.
	 */
	public SearchJoinRequestBuilder(final ElasticsearchClient client, final FederateSearchAction action, final SearchRequest sourceRequest) {
		this(client, action);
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
		// A missing pre-filter shard size falls back to 128, so the builder always receives a
		// number: null becomes 128, while 64 stays 64.
		searchRequestBuilder.setPreFilterShardSize(sourceRequest.getPreFilterShardSize() == null ? 128 : sourceRequest.getPreFilterShardSize());

		// The partial-results flag is copied only when the source has set it, leaving the
		// builder's default otherwise.
		if(sourceRequest.allowPartialSearchResults() != null) {
			searchRequestBuilder.setAllowPartialSearchResults(sourceRequest.allowPartialSearchResults());
		}
	}

	public SearchJoinRequestBuilder(final ElasticsearchClient client, final FederateSearchAction action, final SearchRequestBuilder search) {
		// The search builder's request is cast and wrapped, not copied, so the search builder and
		// this builder share it.
		this(client, action, search, new SearchJoinRequest((SearchRequest) search.request()));
	}

	private SearchJoinRequestBuilder(final ElasticsearchClient client,
									 final FederateSearchAction action,
									 final SearchRequestBuilder source,
									 final SearchJoinRequest searchJoinRequest) {
		super(client, action, searchJoinRequest);
		this.searchRequestBuilder =  source;
	}

	public SearchRequestBuilder getSearchRequestBuilder() {
		return searchRequestBuilder;
	}

	/**
	 * @see SearchJoinRequest#setJobId(String)
	 */
	public SearchJoinRequestBuilder setJobId(final String jobId) {
		request.setJobId(jobId);
		return this;
	}

	/**
	 * @see SearchJoinRequest#setContextIds(ContextIdSet)
	 */
	public SearchJoinRequestBuilder setContextIds(final ContextIdSet contextIds) {
		request.setContextIds(contextIds);
		return this;
	}

	/**
	 * @see SearchJoinRequest#setInputDataIds(DataId[])
	 */
	public SearchJoinRequestBuilder setInputDataIds(final DataId[] inputDataIds) {
		request.setInputDataIds(inputDataIds);
		return this;
	}

	/**
	 * Shows only the search part; the job id, context ids and data ids are not included.
	 */
	@Override
	public String toString() {
		return searchRequestBuilder.toString();
	}
}
