/*
 * A fluent builder around a FederateScrollRequest. Each setter writes into the request held by the
 * parent builder and returns this, so calls can be chained. setScroll and both keep-alive setters
 * set the same scroll value on the request, so whichever of them is called last wins.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.Scroll;

public class FederateScrollRequestBuilder extends ActionRequestBuilder<FederateScrollRequest, SearchResponse> {

	public FederateScrollRequestBuilder(ElasticsearchClient client, FederateScrollAction action) {
		super(client, action, new FederateScrollRequest());
	}

	public FederateScrollRequestBuilder(ElasticsearchClient client, FederateScrollAction action, String scrollId) {
		super(client, action, new FederateScrollRequest(scrollId));
	}

	public FederateScrollRequestBuilder setScrollId(String scrollId) {
		request.scrollId(scrollId);
		return this;
	}

	public FederateScrollRequestBuilder setScroll(Scroll scroll) {
		request.scroll(scroll);
		return this;
	}

	public FederateScrollRequestBuilder setKeepAlive(TimeValue keepAlive) {
		request.scroll(keepAlive);
		return this;
	}

	/**
	 * The text form of the keep-alive goes to the request's String overload as given and is not
	 * parsed here.
	 */
	public FederateScrollRequestBuilder setKeepAliveText(String keepAlive) {
		request.scroll(keepAlive);
		return this;
	}
}
