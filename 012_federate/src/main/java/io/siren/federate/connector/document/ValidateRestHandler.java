/*
 * Answers a POST on a path chosen by the subclass by running a cluster-level validation action
 * against the config document named by the id parameter, optionally at a version. It reuses
 * GetConfigRequest as the request type, so validation addresses a document exactly as a get would.
 * The response is a QueryResponse, and its validity flag selects the status. The constructor takes
 * settings before path, unlike the sibling handlers, and is protected, so only subclasses
 * construct it.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.query.QueryRequestBuilder;
import io.siren.federate.connector.query.QueryResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public abstract class ValidateRestHandler
    extends BaseRestHandler {

    private final ActionType<QueryResponse> validateAction;
    private final List<Route> routes;

    protected ValidateRestHandler(final Settings settings, final String path, final RestController controller,
                                  final ActionType<QueryResponse> validateAction) {
        this.routes = List.of(new Route(RestRequest.Method.POST, path));
        this.validateAction = validateAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        // An absent version leaves null; a non-numeric version throws NumberFormatException while
        // the request is being prepared.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }
        final GetConfigRequest validateConfigDocumentRequest =
                new GetConfigRequest(request.param("id"), version);
        return channel -> client.admin().cluster().execute(validateAction, validateConfigDocumentRequest, new RestBuilderListener<QueryResponse>(channel) {
            @Override
            public final RestResponse buildResponse(final QueryResponse response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // An invalid result is answered with 404 and a valid one with 200; the serialized
                // response is the body in both cases.
                return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
