/*
 * Serves GET on the datasource base path plus /_drivers. Each request becomes an empty
 * DriverRequest, which the node client's cluster admin interface runs as DriverAction.
 * DatasourceDriversListener then turns the resulting DriverNodesResponse into the HTTP reply.
 */
package io.siren.federate.connector.datasource;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.datasource.drivers.DriverRequest;
import io.siren.federate.connector.action.datasource.drivers.DriverAction;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * Get a datasource JDBC drivers action
 *
 */
public class DatasourceDriversAction extends BaseRestHandler implements DatasourceEndpoints {

    public DatasourceDriversAction(RestController controller) {
    }

    @Override
    public String getName() {
        return "get_datasource_drivers_action";
    }

    @Override
    public List<Route> routes() {
        // Only GET is routed here, and the path is built from the shared BASE_PATH, so changing
        // that constant moves this endpoint too.
        return Collections.singletonList(new Route(RestRequest.Method.GET, BASE_PATH + "/_drivers"));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {

        final DriverRequest datasourceJdbcRequest = new DriverRequest();
        return channel -> client.admin().cluster().execute(DriverAction.INSTANCE, datasourceJdbcRequest, new DatasourceDriversListener(this, channel));
    }
}
