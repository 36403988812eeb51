/*
 * Fluent builder for a QueryRequest sent with the suggest-transform action: it starts from an
 * empty request and sets its id and query text. Each setter returns this, so calls can be chained
 * before execute.
 */
package io.siren.federate.connector.suggest;

import io.siren.federate.connector.a.b.QueryRequest;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class SuggestTransformRequestBuilder
    extends ActionRequestBuilder<QueryRequest, SuggestTransformResponse> {

  public SuggestTransformRequestBuilder(final ElasticsearchClient client, final ActionType<SuggestTransformResponse> action) {
    super(client, action, new QueryRequest());
  }

  public SuggestTransformRequestBuilder setId(String id) {
    request.setId(id);
    return this;
  }

  public SuggestTransformRequestBuilder setQuery(String query) {
    request.setQuery(query);
    return this;
  }
}
