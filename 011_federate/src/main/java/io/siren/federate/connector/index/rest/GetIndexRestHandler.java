/*
 * Serves GET on the index path with an id and returns what the get-index action reports for that
 * id. prepareRequest captures the id first. The returned consumer then runs the action on the
 * cluster admin client, with a GetIndexResponseListener bound to the channel.
 */
package io.siren.federate.connector.index.rest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import io.siren.federate.connector.action.index.get.IndexGetAction;

public class GetIndexRestHandler extends AbstractIndexRestHandler {

   /**
    * The delete and put handlers use this same pattern, so only the HTTP method selects which
    * handler runs.
    */
   public static final String GET_PATH = INDEX_PATH.concat("/{id}");

   public GetIndexRestHandler(final Settings settings, final RestController restController) {
       super(settings);
    }

    @Override
    public String getName() {
        return "get_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
          new Route(RestRequest.Method.GET, GET_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        final GetIndexRequest2 getIndexRequest = new GetIndexRequest2(request.param("id"));
        return channel -> client.admin().cluster().execute(IndexGetAction.INSTANCE, getIndexRequest, new GetIndexResponseListener(this, channel));
    }

}
