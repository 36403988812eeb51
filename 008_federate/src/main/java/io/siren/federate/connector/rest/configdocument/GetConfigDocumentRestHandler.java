/*
 * Serves GET requests on a subclass-given path by running a get action for the id through the
 * cluster admin client. The response type is generic over ConfigDocumentGetItem, so each subclass
 * binds its own document kind and action while sharing the status logic. Found documents return
 * 200 and missing ones return 404, and the body is serialised in both cases.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.GET;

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

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetItem;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;

public abstract class GetConfigDocumentRestHandler<Response extends ConfigDocumentGetItem> extends BaseRestHandler {

    private final String path;
    private final ActionType<Response> getAction;

    public GetConfigDocumentRestHandler(String path, RestController controller, ActionType<Response> getAction){

        this.path = path;
        this.getAction = getAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(GET, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Only the id is carried; no version or concurrency parameters are read for a get.
        ConfigDocumentGetRequest getRequest = new ConfigDocumentGetRequest(request.param("id"));

        return channel ->
                client.admin().cluster().execute(getAction, getRequest, new RestBuilderListener<Response>(channel) {
                    @Override
                    public RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // A missing document is not an error response: the body is written and the
                        // status alone becomes 404.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });


    }

}
