/*
 * Abstract POST handler for validating a config document. Each subclass supplies the route path
 * and the validation action. The request's id parameter becomes a ConfigDocumentGetRequest that is
 * executed with that action, and ValidateConfigListener writes the ConfigValidateResponse.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public abstract class ValidateConfigAction extends BaseRestHandler {

    private final String path;
    /**
     * Any action given here must answer with a ConfigValidateResponse, since the listener is typed
     * to it.
     */
    private final ActionType<ConfigValidateResponse> action;

    protected ValidateConfigAction(String path, RestController controller, ActionType<ConfigValidateResponse> validateAction) {
        this.path = path;
        this.action = validateAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The id is taken from the request parameters, so the subclass path supplies it through an
        // {id} placeholder or the query string.
        final ConfigDocumentGetRequest validateConfigDocumentRequest = new ConfigDocumentGetRequest(request.param("id"));
        return channel -> client.admin().cluster().execute(action, validateConfigDocumentRequest,
                new ValidateConfigListener(this, channel));
    }

}
