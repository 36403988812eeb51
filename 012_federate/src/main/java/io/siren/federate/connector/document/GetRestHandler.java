package io.siren.federate.connector.document;

import java.io.IOException;

import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.get.GetConfigResponse;
import org.elasticsearch.action.Action;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Read-only GET handler. Response ties the action's result type to the body rendered here.
 */
public abstract class GetRestHandler<Response extends GetConfigResponse>
    extends BaseRestHandler {

    private final Action<GetConfigRequest, Response, GetConfigRequestBuilder<Response>> getAction;

    public GetRestHandler(final String path, final Settings settings,
                          final RestController controller,
                          final Action<GetConfigRequest, Response, GetConfigRequestBuilder<Response>> getAction) {
        super(settings);
        controller.registerHandler(RestRequest.Method.GET, path, this);
        this.getAction = getAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        Long version = null;
        if (request.hasParam("version")) {
            // A non-numeric version throws NumberFormatException before the action is dispatched.
            // An absent version stays null.
            version = Long.parseLong(request.param("version"));
        }
        final GetConfigRequest getRequest = new GetConfigRequest(request.param("id"), version);
        return channel -> client.admin().cluster().execute(getAction, getRequest, new RestBuilderListener<Response>(channel) {
            @Override
            public final RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // Not found still renders the response body, with status 404 instead of 200.
                return new BytesRestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
