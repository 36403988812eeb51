/*
 * Fluent builder around a caller-supplied index request, used to set its id, source body and
 * version before the index action runs.
 */
package io.siren.federate.connector.index;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.XContentType;

/**
 * Index configuration request builder
 */
public class IndexConfigRequestBuilder<Request extends IndexConfigRequest<Request>>
    extends MasterNodeOperationRequestBuilder<Request, IndexConfigResponse, IndexConfigRequestBuilder<Request>> {
  /**
   * Constructs the builder for the given index request
   */
  public IndexConfigRequestBuilder(ElasticsearchClient client,
      ActionType<IndexConfigResponse> putAction, Request request) {
    super(client, putAction, request);
  }

  /**
   * Each setter changes the wrapped request in place and returns this builder for chaining.
   * setSource forwards to the request's own setSource, so how the body is parsed depends on the
   * concrete request type.
   */
  public IndexConfigRequestBuilder<Request> setId(String id) {
    request.setId(id);
    return this;
  }

  public IndexConfigRequestBuilder<Request> setSource(BytesReference source, XContentType xContentType) {
      request.setSource(source, xContentType);
      return this;
  }

  public IndexConfigRequestBuilder<Request> setVersion(Long version) {
      request.setVersion(version);
      return this;
  }

}
