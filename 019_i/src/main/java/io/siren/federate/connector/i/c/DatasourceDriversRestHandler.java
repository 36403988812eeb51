/*
 * Serves GET on the datasource path plus /_drivers by running the driver action with an empty
 * request and returning its nodes response as the body. The request takes no parameters, so it is
 * built without reading anything from the REST request. The consumer executes the action through
 * the cluster admin client and, on success, always replies 200.
 */
package io.siren.federate.connector.i.c;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.datasource.drivers.DriverAction;
import io.siren.federate.connector.action.datasource.drivers.DriverNodesResponse;
import io.siren.federate.connector.action.datasource.drivers.DriverRequest;

public class DatasourceDriversRestHandler extends BaseRestHandler implements ConnectorPaths {

    public DatasourceDriversRestHandler(RestController restController) {
    }

    @Override
    public String getName() {
        return "get_datasource_drivers_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.GET, DATASOURCE_PATH + "/_drivers")
        );
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Built before the consumer is returned and carries no input; every call gets a fresh
        // instance.
        final DriverRequest datasourceJdbcRequest = new DriverRequest();

        return channel -> client.admin().cluster().execute(DriverAction.INSTANCE, datasourceJdbcRequest, new RestBuilderListener<DriverNodesResponse>(channel) {
            @Override
            public final RestResponse buildResponse(DriverNodesResponse response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(DriverNodesResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // The status is 200 whatever the response contains; no flag on it is checked.
                return new RestResponse(RestStatus.OK, builder);
            }
        });
    }
}
