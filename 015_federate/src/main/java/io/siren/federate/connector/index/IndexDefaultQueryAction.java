/*
 * Serves GET on /_siren/connector/index/{id}/_default_query. It builds a GetIndexRequest2 from the
 * path id and executes the default-query transport action. IndexDefaultQueryListener renders the
 * resulting DefaultQueryResponse.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * Index default query REST action
 */
public class IndexDefaultQueryAction extends IndexBaseAction {

    public static final String DEFAULT_QUERY_PATH = INDEX_BASE_PATH.concat("/{id}/_default_query");

    public IndexDefaultQueryAction(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "index_default_query_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.GET, DEFAULT_QUERY_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Reuses the request type of the plain index get; only the action passed below differs
        // from GetIndexAction2.
        final GetIndexRequest2 getRequest = new GetIndexRequest2(request.param("id"));

        // The transport action is fully qualified because its simple name is the same as this
        // handler class.
        return channel -> client.admin().cluster()
                .execute(io.siren.federate.connector.action.index.defaultquery.IndexDefaultQueryAction.INSTANCE, getRequest, new IndexDefaultQueryListener(this, channel));
    }
}
