/*
 * Fluent builder that fills a DatasourceMetadataRequest field by field and ties it to
 * DatasourceMetadataAction, so it can be run through an Elasticsearch client.
 */
package io.siren.federate.connector.metadata;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;

public class DatasourceMetadataRequestBuilder
    extends ActionRequestBuilder<DatasourceMetadataRequest, DatasourceMetadataResponse> {

  /**
   * Constructor.
   *
   * @param client
   */
  public DatasourceMetadataRequestBuilder(ElasticsearchClient client) {
    // Starts from the empty request, so id stays null, and the request fails validation, until
    // setId is called.
    super(client, DatasourceMetadataAction.INSTANCE, new DatasourceMetadataRequest());
  }

  public DatasourceMetadataRequestBuilder setId(String id) {
    request.setId(id);
    return this;
  }

  public DatasourceMetadataRequestBuilder setCatalog(@Nullable String catalog) {
    request.setCatalog(catalog);
    return this;
  }

  public DatasourceMetadataRequestBuilder setSchema(@Nullable String schema) {
    request.setSchema(schema);
    return this;
  }

}
