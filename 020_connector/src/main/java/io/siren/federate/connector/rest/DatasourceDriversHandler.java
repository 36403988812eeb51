/*
 * Answers GET /_siren/connector/datasource/_drivers by sending an empty DriverRequest to
 * DriverAction through the node's cluster admin client and writing the DriverNodesResponse back as
 * the body. prepareRequest builds the request object at once, and the channel consumer it returns
 * runs afterwards with the response channel. RestBuilderListener calls buildResponse only when the
 * action succeeds.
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

public class DatasourceDriversHandler extends BaseRestHandler implements ConnectorHandler {

    public DatasourceDriversHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        // The path is fixed, with no placeholder, and this handler reads no query parameter.
        return Collections.singletonList(new Route(RestRequest.Method.GET, "/_siren/connector/datasource/_drivers"));
    }

    @Override
    public String getName() {
        // This is the name Elasticsearch reports the handler under, and each handler in this
        // package uses a different string.
        return "get_datasource_drivers_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        final io.siren.federate.connector.action.datasource.drivers.DriverRequest datasourceJdbcRequest = new io.siren.federate.connector.action.datasource.drivers.DriverRequest();
        // The lambda runs once Elasticsearch has a channel for the request, and it reuses the
        // request object built above.
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.datasource.drivers.DriverAction.INSTANCE, datasourceJdbcRequest,
                    new RestBuilderListener<io.siren.federate.connector.action.datasource.drivers.DriverNodesResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.action.datasource.drivers.DriverNodesResponse response, final XContentBuilder builder)
                                throws Exception {
                            // The response uses its default rendering because it gets empty
                            // params. The status is always 200, since this response has no isFound
                            // check, unlike the handlers keyed by id.
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            return new RestResponse(RestStatus.OK, builder);
                        }
                    });
        };
    }
}
