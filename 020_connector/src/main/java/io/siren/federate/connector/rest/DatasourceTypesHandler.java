/*
 * Answers GET /_siren/connector/datasource by running DatasourceTypesAction with an empty
 * DatasourceTypesRequest through the cluster admin client. It writes the DatasourceTypesResponse
 * back as the body, always with status 200 when the action succeeds.
 */
package io.siren.federate.connector.rest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class DatasourceTypesHandler extends BaseRestHandler implements ConnectorHandler {

    public DatasourceTypesHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        // The other datasource handlers add /_drivers or /{id}/... below this base path. This
        // route takes GET only, so it stays separate from their POST routes under the same prefix.
        return Collections.singletonList(new Route(RestRequest.Method.GET, "/_siren/connector/datasource"));
    }

    @Override
    public String getName() {
        return "datasource_types_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        // The request is built with no fields taken from the HTTP request, because nothing is read
        // from the path, the query or the body.
        final io.siren.federate.connector.action.datasource.types.DatasourceTypesRequest datasourceTypesRequest = new io.siren.federate.connector.action.datasource.types.DatasourceTypesRequest();
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.datasource.types.DatasourceTypesAction.INSTANCE, datasourceTypesRequest,
                    new RestBuilderListener<io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // There is no isFound check here, so every successful response gets
                            // 200.
                            return new RestResponse(RestStatus.OK, builder);
                        }
                    });
        };
    }
}
