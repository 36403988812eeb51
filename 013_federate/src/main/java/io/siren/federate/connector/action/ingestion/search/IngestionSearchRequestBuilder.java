/*
 * Builds an IngestionSearchRequest fluently on top of the shared config search builder and adds
 * only the status flag. Passing null leaves status unset, which the request reads as false.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class IngestionSearchRequestBuilder extends ConfigSearchRequestBuilder<IngestionSearchRequestBuilder, IngestionSearchRequest, IngestionSearchResponse> {

  public IngestionSearchRequestBuilder(final ElasticsearchClient client, final ActionType<IngestionSearchResponse> searchAction) {
    super(client, searchAction, new IngestionSearchRequest());
  }

  @Override
  public IngestionSearchRequestBuilder self() {
    return this;
  }

  public IngestionSearchRequestBuilder setStatus(final Boolean status) {
    request.setStatus(status);
    return this;
  }
}
