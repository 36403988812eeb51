/*
 * Builds a get-configuration request fluently for a client call, starting from an empty request
 * and filling in its id and optional version before the action runs.
 */
package io.siren.federate.connector.get;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;

/**
 * Get configuration request builder
 */
public class GetConfigRequestBuilder<Response extends GetConfigResponse>
    extends MasterNodeOperationRequestBuilder<GetConfigRequest, Response, GetConfigRequestBuilder<Response>> {

  /**
   * Constructs the builder with a new empty get request
   */
  public GetConfigRequestBuilder(ElasticsearchClient client,
      ActionType<Response> action) {
    super(client, action, new GetConfigRequest());
  }

  /**
   * Both setters change the builder's own request in place and return the builder, so calls can be
   * chained in any order.
   */
  public final GetConfigRequestBuilder<Response> setId(String id) {
    request.setId(id);
    return this;
  }

  public final GetConfigRequestBuilder<Response> setVersion(@Nullable Long version) {
    request.setVersion(version);
    return this;
  }

}
