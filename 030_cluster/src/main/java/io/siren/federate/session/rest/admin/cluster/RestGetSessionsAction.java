/*
 * Maps GET on the shared sessions path to the cluster get-sessions action, with a request built
 * from nothing in the REST request. The result is written back as a per-node response.
 */
package io.siren.federate.session.rest.admin.cluster;

import io.siren.federate.session.action.admin.cluster.GetSessionsAction;
import io.siren.federate.session.action.admin.cluster.GetSessionsRequest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestActions;

public class RestGetSessionsAction extends SessionsRestHandler {

    public RestGetSessionsAction(RestController controller) {

    }

    @Override
    public String getName() {
        return "get_sessions_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.GET, PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        final GetSessionsRequest getSessionsRequest = new GetSessionsRequest();
        // No query parameter or body is read, so every call sends the same empty request.
        return channel -> client.admin().cluster().execute(GetSessionsAction.INSTANCE, getSessionsRequest, new RestActions.NodesResponseRestListener<>(channel));
    }
}
