/*
 * Serves GET on /_siren/connector/index/{id}. It wraps the path id in a GetIndexRequest2 and
 * executes IndexGetAction through the cluster admin client. The resulting GetIndexResponse2 goes
 * to GetIndexListener.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.get.IndexGetAction;
import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public class GetIndexAction2 extends IndexBaseAction {

    public static final String GET_INDEX_PATH = INDEX_BASE_PATH.concat("/{id}");
    
    public GetIndexAction2(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "get_index_action";
    }

    @Override
    public List<Route> routes() {
        // Shares the /{id} template with delete and put; only the GET method routes here.
        return Collections.singletonList(new Route(RestRequest.Method.GET, GET_INDEX_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The same GetIndexRequest2 type is also sent by IndexDefaultQueryAction, where a
        // different action consumes it.
        final GetIndexRequest2 getRequest = new GetIndexRequest2(request.param("id"));

        return channel -> client.admin().cluster()
                .execute(IndexGetAction.INSTANCE, getRequest, new GetIndexListener(this, channel));
    }
}
