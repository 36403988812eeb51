/*
 * Serves GET on /_siren/connector/datasource/_search by running the datasource search action with
 * an empty request and returning its serialised result with status 200. No parameter or body is
 * read, so the caller cannot pass any filter, and the contents of the response come entirely from
 * the action.
 */
package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

import io.siren.federate.connector.action.datasource.search.DatasourceSearchAction;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequest;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchResponse;

public class DatasourceSearchHandler extends AbstractDatasourceHandler {

    /**
     * The put handler also uses this term and refuses it as a datasource id, in any letter case,
     * so no datasource can be put through that handler under this route's last path segment.
     */
    public static final String SEARCH_TERM = "_search";
    
    public static final String SEARCH_PATH = DATASOURCE_PATH.concat("/").concat(SEARCH_TERM);

    public DatasourceSearchHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.GET, SEARCH_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {

        final DatasourceSearchRequest getRequest = new DatasourceSearchRequest();
        return channel -> {
            client.admin().cluster().execute(DatasourceSearchAction.INSTANCE, getRequest, new RestBuilderListener<DatasourceSearchResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final DatasourceSearchResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // There is no not-found case here, unlike the get handler; failures of the
                    // action go to the listener's failure handling instead.
                    return new RestResponse(RestStatus.OK, builder);
                }
            });
        };
    }
}
