package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

import io.siren.federate.connector.action.datasource.delete.DatasourceDeleteAction;
import io.siren.federate.connector.action.datasource.delete.DatasourceDeleteRequest;
import io.siren.federate.connector.action.datasource.delete.DatasourceDeleteResponse;

public class DatasourceDeleteHandler extends AbstractDatasourceHandler {

    /**
     * Same path as the get and put handlers. Only the HTTP method decides which handler runs.
     */
    public static final String DATASOURCE_ID_PATH = DATASOURCE_PATH.concat("/{id}");

    public DatasourceDeleteHandler(final Settings settings, final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.DELETE, DATASOURCE_ID_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // version is optional, and null means no version was given. Long.parseLong throws
        // NumberFormatException on a value such as "abc" or "1.5". The request then fails here,
        // before the delete action is executed.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }

        final DatasourceDeleteRequest deleteRequest = new DatasourceDeleteRequest(request.param("id"), version);
        return channel -> {
            client.admin().cluster().execute(DatasourceDeleteAction.INSTANCE, deleteRequest, new RestBuilderListener<DatasourceDeleteResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final DatasourceDeleteResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // When no datasource was found, the body is still written but the status is
                    // 404.
                    return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                }
            });
        };
    }
}
