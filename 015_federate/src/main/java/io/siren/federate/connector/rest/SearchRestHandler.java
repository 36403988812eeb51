/*
 * Serves GET at one path. The subclass parses the REST request into its typed search request, the
 * search action then runs through the cluster admin client, and the response body is returned with
 * status 200. The Request, Response and Builder type parameters tie a request class to the
 * response type its action produces.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;

import java.io.IOException;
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
 * A generic REST handler that runs a search action and returns its response.
 */
public abstract class SearchRestHandler<Request extends ConfigSearchRequest<Request>, Response extends ConfigSearchResponse, Builder extends ConfigSearchRequestBuilder<Builder, Request, Response>> extends BaseRestHandler {

    private final ActionType<Response> searchAction;
    private final String path;

    public SearchRestHandler(String path, RestController controller, ActionType<Response> searchAction) {
        this.path = path;
        this.searchAction = searchAction;
    }

    /**
     * Subclass hook that turns the REST request into the typed search request; it runs inside
     * prepareRequest, which may throw IOException.
     */
    protected abstract Request createRequest(RestRequest restRequest);

    @Override
    public List<Route> routes() {
      return Collections.singletonList(new Route(RestRequest.Method.GET, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient client) throws IOException {
      // Built eagerly, outside the returned consumer, so any error from createRequest is raised
      // while the request is being prepared, before the search action is executed.
      Request request = createRequest(restRequest);
      return channel -> client.admin().cluster().execute(searchAction, request, new RestBuilderListener<Response>(channel) {
        @Override
        public RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
          response.toXContent(builder, ToXContent.EMPTY_PARAMS);
          // Every successful response is sent as 200; this handler has no not-found status.
          return new RestResponse(RestStatus.OK, builder);
        }
      });
    }
  }
