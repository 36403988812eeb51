/*
 * Accepts PUT and POST at one path. It wraps the id parameter and the raw body into a
 * ConfigDocumentEncryptRequest and runs the subclass's encrypt action through the cluster admin
 * client. The body is always labelled JSON, whatever content type the client sent, and every
 * successful response is returned with status 200.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptRequest;
import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;

/**
 * A generic REST handler for encrypting connector configuration objects.
 */
public abstract class EncryptConfigRestHandler extends BaseRestHandler {

    private final String path;
    private final ActionType<ConfigDocumentEncryptResponse> encryptAction;

    public EncryptConfigRestHandler(String path, RestController controller, ActionType<ConfigDocumentEncryptResponse> encryptAction) {
        this.path = path;
        this.encryptAction = encryptAction;
    }

    @Override
    public List<Route> routes() {
      // Both methods get identical handling, and the list is wrapped as unmodifiable, so callers
      // of routes cannot add to it.
      return Collections.unmodifiableList(Arrays.asList(new Route(RestRequest.Method.PUT, path), new Route(RestRequest.Method.POST, path)));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
      // The content type is fixed to XContentType.JSON here, unlike the put handler, which takes
      // it from the request.
      ConfigDocumentEncryptRequest encryptConfigDocumentRequest = new ConfigDocumentEncryptRequest(request.param("id"), request.content(), XContentType.JSON);
      return channel -> client.admin().cluster().execute(encryptAction, encryptConfigDocumentRequest, new RestBuilderListener<ConfigDocumentEncryptResponse>(channel) {
        @Override
         public RestResponse buildResponse(ConfigDocumentEncryptResponse response, XContentBuilder builder) throws Exception {
          response.toXContent(builder, ToXContent.EMPTY_PARAMS);
          // There is no not-found branch: every response that reaches this listener is sent as
          // 200, and failures take the listener's error path instead.
          return new RestResponse(RestStatus.OK, builder);
        }
      });
    }
  }
