/*
 * Serves GET on /_siren/connector/datasource/{id} by sending a config-document get request through
 * the datasource get action and returning its serialised result. The request is built from the
 * path id inside prepareRequest, and the channel consumer later executes it on the cluster admin
 * client and writes the reply.
 */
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

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;

public class DatasourceGetHandler extends AbstractDatasourceHandler {

    public static final String DATASOURCE_ID_PATH = DATASOURCE_PATH.concat("/{id}");

    public DatasourceGetHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.GET, DATASOURCE_ID_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The id comes from the {id} path segment, so it is present whenever this route matched.
        final ConfigDocumentGetRequest getRequest = new ConfigDocumentGetRequest(request.param("id"));
        return channel -> {
            client.admin().cluster().execute(GetDatasourceAction.INSTANCE, getRequest, new RestBuilderListener<GetDatasourceResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final GetDatasourceResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // The body is written in both cases, so a caller asking for an unknown id gets
                    // 404 together with whatever the response serialises for that case.
                    return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                }
            });
        };
    }
}
