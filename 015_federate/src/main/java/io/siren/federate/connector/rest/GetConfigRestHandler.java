/*
 * Serves GET at one path by running the subclass's get action for the id parameter through the
 * cluster admin client and writing the returned item as XContent. Response is bounded by
 * ConfigDocumentGetItem, which lets the listener call isFound and pick 200 or 404.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetItem;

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

/**
 * A generic REST handler for getting connector configuration objects.
 */
public abstract class GetConfigRestHandler<Response extends ConfigDocumentGetItem> extends BaseRestHandler {

    private final String path;
    /**
     * Typed by Response, so the listener below receives the same concrete item type that the
     * action returns.
     */
    private final ActionType<Response> getAction;

    public GetConfigRestHandler(String path, RestController controller, ActionType<Response> getAction) {
        this.path = path;
        this.getAction = getAction;
    }

    @Override
    public List<Route> routes() {
      return Collections.singletonList(new Route(RestRequest.Method.GET, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
      // Only the id parameter is read; the request body and any other parameters are ignored.
      ConfigDocumentGetRequest getRequest = new ConfigDocumentGetRequest(request.param("id"));
      return channel -> client.admin().cluster().execute(getAction, getRequest, new RestBuilderListener<Response>(channel) {
        @Override
        public RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
          response.toXContent(builder, ToXContent.EMPTY_PARAMS);
          // An item that is not found is not a failure here: its body is still written, with
          // status 404.
          return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
        }
      });
    }
  }
