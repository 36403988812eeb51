/*
 * Handles PUT or POST on a path chosen by the subclass by turning the request body, its content
 * type, the id parameter and an optional version into an index-config request, then running a
 * cluster-level put action. Subclasses supply createRequest to build their concrete request type.
 * This class owns the parsing of the version, the rejection of one reserved id and the rendering
 * of the response. The searchActionName given at construction is that reserved id, so no document
 * can be stored under that name.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.index.IndexConfigRequest;
import io.siren.federate.connector.index.IndexConfigRequestBuilder;
import io.siren.federate.connector.index.IndexConfigResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public abstract class PutRestHandler<Request extends IndexConfigRequest<Request>>
    extends BaseRestHandler {

    private final String searchActionName;
    private final List<Route> routes;
    private final ActionType<IndexConfigResponse> putAction;

    public PutRestHandler(final String path, final String searchActionName, final Settings settings,
                          final RestController controller,
                          final ActionType<IndexConfigResponse> putAction) {
        this.searchActionName = searchActionName;
        this.routes = List.of(new Route(RestRequest.Method.PUT, path), new Route(RestRequest.Method.POST, path));
        this.putAction = putAction;
    }

    /**
     * Called once per request from prepareRequest, after the version is parsed and the id checked;
     * the version is null when the parameter is absent.
     */
    protected abstract Request createRequest(final String id, final BytesReference source, final XContentType xContentType, final Long version);

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }
        // The comparison ignores case, so if the reserved name were "Foo", the ids "foo" and "FOO"
        // would both be refused with IllegalArgumentException.
        if (request.param("id").compareToIgnoreCase(searchActionName) == 0) {
            throw new IllegalArgumentException(String.format("[%s] invalid id.", searchActionName));
        }
        final Request putConfigDocumentRequest =
            createRequest(request.param("id"), request.content(), request.getXContentType(), version);
        return channel -> client.admin().cluster().execute(putAction, putConfigDocumentRequest, new RestBuilderListener<IndexConfigResponse>(channel) {
            @Override
            public final RestResponse buildResponse(final IndexConfigResponse response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // Status 201 when the action reports that a new document was created, otherwise
                // 200 for an update.
                return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
            }
        });
    }
}
