/*
 * Serves DELETE on /_siren/connector/index/{id}. The path id becomes a DeleteIndexRequest2, which
 * runs as IndexDeleteAction through the cluster admin client. DeleteIndexListener writes the
 * outcome.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.delete.IndexDeleteAction;
import io.siren.federate.connector.action.index.delete.DeleteIndexRequest2;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public class DeleteIndexAction extends IndexBaseAction {

    /**
     * Same template as the get and put paths; the HTTP method alone decides which handler receives
     * a request.
     */
    public static final String DELETE_INDEX_PATH = INDEX_BASE_PATH.concat("/{id}");
    
    public DeleteIndexAction(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "siren_delete_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.DELETE, DELETE_INDEX_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        final DeleteIndexRequest2 deleteRequest = new DeleteIndexRequest2(request.param("id"));

        // Nothing is executed in this method; the returned consumer runs the action once the
        // framework hands it a channel.
        return channel -> client.admin().cluster()
                .execute(IndexDeleteAction.INSTANCE, deleteRequest, new DeleteIndexListener(this, channel));
    }
}
