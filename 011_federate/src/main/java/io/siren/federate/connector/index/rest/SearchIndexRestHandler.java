/*
 * Serves GET on the literal _search segment under the index path by running the search action. The
 * target index name comes from node settings, not from the request, so request parameters and body
 * play no part. The returned consumer executes the action, and SearchIndexResponseListener writes
 * the reply.
 */
package io.siren.federate.connector.index.rest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

import io.siren.federate.connector.action.index.search.IndexSearchAction;
import io.siren.federate.connector.action.index.search.IndexSearchRequest;
import io.siren.federate.connector.settings.ConnectorSettings;

public class SearchIndexRestHandler extends AbstractIndexRestHandler {

   /**
    * PutIndexRestHandler refuses this id, ignoring case, because the id would otherwise collide
    * with this path.
    */
   public static final String SEARCH_ID = "_search";
   public static final String SEARCH_PATH = INDEX_PATH.concat("/").concat(SEARCH_ID);

   public SearchIndexRestHandler(final Settings settings, final RestController restController) {
       super(settings);
    }

    @Override
    public String getName() {
        return "search_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
          new Route(RestRequest.Method.GET, SEARCH_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final IndexSearchRequest getRequest = new IndexSearchRequest();
        // The value is read from the settings given at construction, so every search through this
        // handler targets the same index.
        getRequest.setIndex(ConnectorSettings.indicesIndexSetting.get(settings));
        return channel -> client.admin().cluster().execute(IndexSearchAction.INSTANCE, getRequest, new SearchIndexResponseListener(this, channel));
    }

}
