/*
 * Maps DELETE on the index path with an id to the connector's delete action. prepareRequest reads
 * the id path parameter into a request object straight away. It then returns a consumer; once the
 * framework hands that consumer a channel, it runs the action through the cluster admin client and
 * DeleteIndexResponseListener writes the reply.
 */
package io.siren.federate.connector.index.rest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

import io.siren.federate.connector.action.index.delete.DeleteIndexRequest2;
import io.siren.federate.connector.action.index.delete.IndexDeleteAction;

public class DeleteIndexRestHandler extends AbstractIndexRestHandler {

    /**
     * Matches a path such as /_siren/connector/index/abc, where abc becomes the id parameter.
     */
    public static final String DELETE_PATH = INDEX_PATH.concat("/{id}");

    public DeleteIndexRestHandler(final Settings settings, final RestController restController) {
       super(settings);
    }

    @Override
    public String getName() {
        return "siren_delete_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
            new Route(RestRequest.Method.DELETE, DELETE_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        final DeleteIndexRequest2 deleteIndexRequest = new DeleteIndexRequest2(request.param("id"));
        return channel -> client.admin().cluster().execute(IndexDeleteAction.INSTANCE, deleteIndexRequest, new DeleteIndexResponseListener(this, channel));
    }
}
