/*
 * Builds VirtualIndexSearchRequest objects for client calls: the constructor wraps the given
 * SearchRequest and binds it to VirtualIndexSearchAction.INSTANCE.
 */
package io.siren.federate.connector.search;

import io.siren.federate.core.action.context.FederateContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class VirtualIndexSearchRequestBuilder
    extends
    ActionRequestBuilder<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

  public VirtualIndexSearchRequestBuilder(
      final ElasticsearchClient client,
      final SearchRequest sourceRequest) {
    super(client, VirtualIndexSearchAction.INSTANCE, new VirtualIndexSearchRequest(sourceRequest));
  }

  /**
   * Writes straight into the held request and returns void, so it cannot be chained like the other
   * builder setters.
   */
  public void setFederateContext(final FederateContext federateContext) {
    this.request.setFederateContext(federateContext);
  }

  @Override
  public String toString() {
    return request().toString();
  }

}
