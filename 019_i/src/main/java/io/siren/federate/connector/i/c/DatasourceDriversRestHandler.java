package io.siren.federate.connector.i.c;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.datasource.drivers.c;
import io.siren.federate.connector.action.datasource.drivers.d;
import io.siren.federate.connector.action.datasource.drivers.e;

/**
 * Lists datasource drivers. The request object carries no fields, because no parameters are read.
 */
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
        final e datasourceJdbcRequest = new e();

        return channel -> client.admin().cluster().execute(c.a, datasourceJdbcRequest, new RestBuilderListener<d>(channel) {
            @Override
            public final RestResponse buildResponse(d response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(d response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // Always 200 OK; failures go through the listener's error handling instead.
                return new BytesRestResponse(RestStatus.OK, builder);
            }
        });
    }
}
