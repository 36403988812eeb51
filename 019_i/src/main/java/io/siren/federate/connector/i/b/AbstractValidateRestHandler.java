package io.siren.federate.connector.i.b;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.configdocument.get.a;
import io.siren.federate.connector.action.configdocument.validate.c;

/**
 * Base for POST validate endpoints. The "id" path parameter selects the document, and the action's
 * result decides the status code.
 */
public abstract class AbstractValidateRestHandler extends BaseRestHandler {

    private final ActionType<c> validateAction;
    private final String path;

    protected AbstractValidateRestHandler(String path, RestController restController, ActionType<c> validateAction) {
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
        // Read outside the lambda so the parameter counts as consumed when prepareRequest returns.
        final a validateConfigDocumentRequest = new a(request.param("id"));

        return channel -> client.admin().cluster().execute(validateAction, validateConfigDocumentRequest, new RestBuilderListener<c>(channel) {
            @Override
            public final RestResponse buildResponse(c response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(c response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                // When a_3() is false the status is 404 NOT_FOUND; the rendered response is sent
                // as the body either way.
                return new BytesRestResponse(response.a_3() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
