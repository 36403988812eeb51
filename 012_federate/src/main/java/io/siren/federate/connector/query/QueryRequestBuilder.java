/*
 * Fluent builder that fills a fresh GetConfigRequest with a document id and an optional version
 * before it is executed as the given action, which expects a QueryResponse back.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.get.GetConfigRequest;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;

public class QueryRequestBuilder extends ActionRequestBuilder<GetConfigRequest, QueryResponse>
{
	public QueryRequestBuilder(ElasticsearchClient client, ActionType<QueryResponse> validateAction)
	{
		super(client, validateAction, new GetConfigRequest());
	}

	public QueryRequestBuilder setId(String id)
	{
		this.request.setId(id);
		return this;
	}

	/**
	 * A null version is passed straight to the request.
	 */
	public QueryRequestBuilder setVersion(@Nullable Long version)
	{
		this.request.setVersion(version);
		return this;
	}
}
