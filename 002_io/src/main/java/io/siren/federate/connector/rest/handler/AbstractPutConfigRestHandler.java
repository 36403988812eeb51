package io.siren.federate.connector.rest.handler;

import io.siren.federate.connector.action.config.put.PutConfigDocumentRequest;
import io.siren.federate.connector.action.config.put.PutConfigDocumentResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Abstract REST handler for putting configuration documents.
 */
public abstract class AbstractPutConfigRestHandler<Request extends PutConfigDocumentRequest<Request>> extends BaseRestHandler {

    /**
     * The reserved id the implementing handlers cannot use for put requests.
     */
    private final String reservedId;
    private final ActionType<PutConfigDocumentResponse> putAction;

    /**
     * Creates the action to PUT these specific documents.
     *
     * @param path              The specific path for this action.
     * @param searchActionName  The reserved id the implementing handlers cannot use for put requests.
     * @param settings          The settings for the node.
     * @param controller        The controller to register this action.
     * @param putAction         The specific put action to create
     */
    public AbstractPutConfigRestHandler(final String path, final String searchActionName, final Settings settings, final RestController controller,
                                        final ActionType<PutConfigDocumentResponse> putAction) {
        super(settings);
        // The constructor argument searchActionName is kept as the id that puts may not use.
        this.reservedId = searchActionName;
        controller.registerHandler(RestRequest.Method.PUT, path, this);
        controller.registerHandler(RestRequest.Method.POST, path, this);
        this.putAction = putAction;
    }

    /**
     * Creates a {@link PutConfigDocumentRequest} from a the given id, content and xContentType
     *
     * @param id id of the document to be created or modified
     * @param content content of the request
     * @param xContentType media type of the content
     * @return created {@link PutConfigDocumentRequest} instance
     */
    protected abstract Request createRequest(String id, BytesReference content, XContentType xContentType);

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The comparison ignores case, so any casing of the reserved id is rejected. This happens
        // before any action runs.
        if (request.param("id").compareToIgnoreCase(reservedId) == 0) {
            throw new IllegalArgumentException(String.format("[%s] invalid id.", reservedId));
        }
        // Unlike the encrypt handler, the content type comes from the request, so non-JSON bodies
        // are passed on as sent.
        final Request putConfigDocumentRequest = this.createRequest(request.param("id"), request.content(), request.getXContentType());
        return channel ->
            client.admin().cluster().execute(
                putAction,
                putConfigDocumentRequest,
                new RestBuilderListener<PutConfigDocumentResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(final PutConfigDocumentResponse response, final XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // 201 when the document was created, 200 when an existing one was
                        // replaced.
                        return new BytesRestResponse((response.isCreated() ? RestStatus.CREATED : RestStatus.OK), builder);
                    }
                });
    }
}
