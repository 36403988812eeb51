/*
 * Serves GET requests on the virtual-index search endpoint. The target index is taken from the
 * node settings given at construction, not from the request. The search action runs through the
 * cluster admin client, and the listener sends the serialised IndexSearchResponse with status 200.
 */
package io.siren.federate.connector.index;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.search.IndexSearchAction;
import io.siren.federate.connector.action.index.search.IndexSearchRequest;
import io.siren.federate.connector.action.index.search.IndexSearchResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestActionListener;
import org.elasticsearch.xcontent.ToXContent;

public class RestIndexSearchAction extends RestIndexHandlerBase {

    public static final String searchSegment = "_search";
    /**
     * Resolves to /_siren/connector/index/_search, which is why the put handler refuses _search as
     * an index id.
     */
    public static final String indexSearchPath = indexPath + "/" + searchSegment;

    public RestIndexSearchAction(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "search_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.GET, indexSearchPath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        IndexSearchRequest getRequest = new IndexSearchRequest();
        // Query parameters and body are not read, so every call searches the index named by the
        // connector indices setting in the node settings.
        getRequest.setIndex(ConnectorSettings.indicesIndexSetting.get(settings));
        return channel -> client.admin().cluster().execute(IndexSearchAction.INSTANCE, getRequest,
                new RestActionListener<IndexSearchResponse>(channel) {

                    @Override
                    protected void processResponse(final IndexSearchResponse searchResponse) throws IOException {
                        // The status here is always 200. Failures instead reach the listener's
                        // failure handling, which sends an error response.
                        RestResponse restResponse = new RestResponse(RestStatus.OK,
                                searchResponse.toXContent(channel.newBuilder(), ToXContent.EMPTY_PARAMS));
                        channel.sendResponse(restResponse);
                    }
                });
    }
}
