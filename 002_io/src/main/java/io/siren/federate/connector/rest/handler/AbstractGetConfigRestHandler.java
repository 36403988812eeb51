package io.siren.federate.connector.rest.handler;

import io.siren.federate.connector.action.config.get.DatasourceRequest;
import io.siren.federate.connector.action.config.get.GetConfigDocumentResponse;
import org.elasticsearch.action.ActionType;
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
 * Abstract REST handler for getting configuration documents.
 */
public abstract class AbstractGetConfigRestHandler<Response extends GetConfigDocumentResponse> extends BaseRestHandler {

    private final ActionType<Response> getAction;

    /**
     * Creates the action to Get these specific documents.
     *
     * @param path          The specific path for this action.
     * @param settings      The settings for the node
     * @param controller    The controller to register this action.
     * @param getAction     The specific action to create
     */
    public AbstractGetConfigRestHandler(final String path, final Settings settings, final RestController controller,
                                        final ActionType<Response> getAction) {
        super(settings);
        // Registered for GET only.
        controller.registerHandler(RestRequest.Method.GET, path, this);
        this.getAction = getAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The request carries only the id from the path. Any body is ignored.
        final DatasourceRequest getRequest = new DatasourceRequest(request.param("id"));

        return channel -> client.admin().cluster().execute(getAction, getRequest,
            new RestBuilderListener<Response>(channel) {
                @Override
                public RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // A missing document gives 404, and the serialized response is still sent as
                    // the body.
                    return new BytesRestResponse((response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND), builder);
                }
            });
    }
}
