/*
 * Exposes deletion of a configuration document over HTTP DELETE. The constructor binds the handler
 * to one path. Each request turns the path's id into a DeleteConfigDocumentRequest, runs the given
 * delete action through the cluster admin client and writes the action's response body back. A
 * found document answers 200 and a missing one 404.
 */
package io.siren.federate.connector.rest.handler;

import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentAction;
import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentRequest;
import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentResponse;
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
 * Abstract REST handler for deleting configuration documents.
 */
public abstract class AbstractDeleteConfigRestHandler extends BaseRestHandler {

    /**
     * The transport action that every request of this handler is sent to; it is set once by the
     * subclass's constructor call.
     */
    private final DeleteConfigDocumentAction deleteAction;

    /**
     * Creates the action to DELETE a document.
     *
     * @param path The specific path for this action.
     * @param settings The settings for the node
     * @param controller The controller to register this action.
     * @param deleteAction The specific action to create
     */
    public AbstractDeleteConfigRestHandler(final String path, final Settings settings, final RestController controller,
            final DeleteConfigDocumentAction deleteAction) {
        super(settings);
        // Only the DELETE method is bound to this path here.
        controller.registerHandler(RestRequest.Method.DELETE, path, this);
        this.deleteAction = deleteAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The id comes from the path parameter; if the path has no id placeholder, the request
        // carries null.
        final DeleteConfigDocumentRequest deleteRequest = new DeleteConfigDocumentRequest(request.param("id"));

        return channel -> client.admin().cluster().execute(deleteAction, deleteRequest,
                new RestBuilderListener<DeleteConfigDocumentResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(DeleteConfigDocumentResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The body is the action's own XContent either way; only the status
                        // differs, 404 when isFound is false.
                        return new BytesRestResponse((response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND), builder);
                    }

                });
    }
}
