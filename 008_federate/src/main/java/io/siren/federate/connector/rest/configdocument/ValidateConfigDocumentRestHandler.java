/*
 * Serves POST requests on a subclass-given path that validate a stored config document by id
 * through a validate action run by the cluster admin client. Only the id is sent: the request
 * reuses the get-request type, so validation always works on the stored document and never on a
 * submitted body. The answer is 200 when the response reports a valid document and 404 otherwise,
 * with the serialised response in both cases.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.POST;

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

public abstract class ValidateConfigDocumentRestHandler extends BaseRestHandler {

    private final ActionType<ConfigValidateResponse> validateAction;
    private final String path;

    /**
     * Protected, so only subclasses can bind the path and the concrete validate action.
     */
    protected ValidateConfigDocumentRestHandler(String path, RestController controller, ActionType<ConfigValidateResponse> validateAction) {
        this.path = path;
        this.validateAction = validateAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(POST, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The request body is ignored, and the id parameter is the only input to validation.
        ConfigDocumentGetRequest validateConfigDocumentRequest = new ConfigDocumentGetRequest(request.param("id"));

        return channel ->
                client.admin().cluster().execute(validateAction, validateConfigDocumentRequest, new RestBuilderListener<ConfigValidateResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(ConfigValidateResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // Any response with isValid false maps to 404, so an invalid document and
                        // a missing one share that status and differ only in the body.
                        return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });

    }

}
