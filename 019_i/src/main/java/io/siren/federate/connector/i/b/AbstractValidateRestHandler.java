/*
 * Base for POST endpoints that validate one config document identified by the {id} path parameter.
 * The subclass passes in the path and the validate action. prepareRequest wraps the id in a get
 * request, executes the action through the cluster admin client and renders the validation
 * response, choosing the HTTP status from its validity flag.
 */
package io.siren.federate.connector.i.b;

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

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;

public abstract class AbstractValidateRestHandler extends BaseRestHandler {

    private final ActionType<ConfigValidateResponse> validateAction;
    private final String path;

    /**
     * The path is expected to contain an {id} placeholder, because prepareRequest reads that
     * parameter; with a path that lacks it, the request is built with a null id.
     */
    protected AbstractValidateRestHandler(String path, RestController restController, ActionType<ConfigValidateResponse> validateAction) {
        this.path = path;
        this.validateAction = validateAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.POST, path)
        );
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The id is read here, before the consumer is returned, so BaseRestHandler counts it as
        // consumed; a POST to the route with id db1 yields a request for db1.
        final ConfigDocumentGetRequest validateConfigDocumentRequest = new ConfigDocumentGetRequest(request.param("id"));

        return channel -> client.admin().cluster().execute(validateAction, validateConfigDocumentRequest, new RestBuilderListener<ConfigValidateResponse>(channel) {
            @Override
            public final RestResponse buildResponse(ConfigValidateResponse response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(ConfigValidateResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                // When isValid() is false the status is 404 NOT_FOUND; the rendered response is sent
                // as the body either way.
                return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
