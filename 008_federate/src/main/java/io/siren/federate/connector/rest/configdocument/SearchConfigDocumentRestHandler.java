/*
 * Serves GET requests on a subclass-given path that search config documents through a search
 * action run by the cluster admin client. A subclass parses the REST request into its typed search
 * request, and this class executes it and turns the response into the HTTP reply. The status is
 * 500 when the response reports an error and 200 otherwise, and the body is serialised either way.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.GET;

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

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;

public abstract class SearchConfigDocumentRestHandler<Request extends ConfigSearchRequest<Request>,
                                                      Response extends ConfigSearchResponse,
                                                      Builder extends ConfigSearchRequestBuilder<Builder, Request, Response>> extends BaseRestHandler {

    private final ActionType<Response> searchAction;
    private final String path;

    public SearchConfigDocumentRestHandler(String path, RestController controller, ActionType<Response> searchAction){
        this.path = path;
        this.searchAction = searchAction;

    }

    /**
     * Runs during prepareRequest, so anything it throws fails the REST call before the search
     * action is executed.
     */
    protected abstract Request parseRequest(RestRequest request);

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(GET, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest restRequest, final NodeClient client) throws IOException {
        // The request is parsed outside the returned consumer, so parsing errors surface at
        // preparation time rather than on the channel.
        Request request = parseRequest(restRequest);
        return channel ->
                client.admin().cluster().execute(searchAction, request, new RestBuilderListener<Response>(channel) {
                    @Override
                    public RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // An error flagged inside a successfully returned response still produces
                        // a body, but with status 500 instead of a listener failure.
                        return new RestResponse(response.isError() ? RestStatus.INTERNAL_SERVER_ERROR : RestStatus.OK, builder);
                    }
                });
    }

}
