package io.siren.federate.connector.action.ingestion.sample;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Starts from an empty SampleRequest, so the parseQuery defaults do not apply. The row limit and
 * max text size stay 0 until set, and validation rejects them.
 */
public class SampleRequestBuilder extends ActionRequestBuilder<SampleRequest, SampleResponse> {

  public SampleRequestBuilder(final ElasticsearchClient client, final ActionType<SampleResponse> action) {
    super(client, action, new SampleRequest());
  }

  public SampleRequestBuilder setId(final String id) {
    request.setId(id);
    return this;
  }

  public SampleRequestBuilder setQuery(final String source) {
    request.setQuery(source);
    return this;
  }

  public SampleRequestBuilder setRowLimit(final int rowLimit) {
    request.setRowLimit(rowLimit);
    return this;
  }

  public SampleRequestBuilder setMaxTextSize(final int maxTextSize) {
    request.setMaxTextSize(maxTextSize);
    return this;
  }
}
