/*
 * Serves GET on an index id followed by _default_query and forwards the id to the default-query
 * action. The id is read during prepareRequest, so the request object is built before any channel
 * exists. The returned consumer executes the action through the cluster admin client, and
 * GetDefaultQueryResponseListener writes the reply.
 */
package io.siren.federate.connector.index.rest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

import io.siren.federate.connector.action.index.defaultquery.IndexDefaultQueryAction;
import io.siren.federate.connector.action.index.get.GetIndexRequest2;

public class GetDefaultQueryRestHandler extends AbstractIndexRestHandler {

   public static final String DEFAULT_QUERY_PATH = INDEX_PATH.concat("/{id}/_default_query");

   public GetDefaultQueryRestHandler(final Settings settings, final RestController restController) {
       super(settings);
    }

    @Override
    public String getName() {
        return "index_default_query_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
          new Route(RestRequest.Method.GET, DEFAULT_QUERY_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // This is the same request type the plain get handler builds; only the action it is sent
        // to differs.
        final GetIndexRequest2 getIndexRequest = new GetIndexRequest2(request.param("id"));
        return channel -> client.admin().cluster().execute(IndexDefaultQueryAction.INSTANCE, getIndexRequest, new GetDefaultQueryResponseListener(this, channel));
    }

}
