/*
 * Plugs datasource search into the generic search REST handler. The parent owns the route and the
 * execution of DatasourceSearchAction. The parseRequest override is the hook that turns the
 * incoming REST request into a DatasourceSearchRequest.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.search.DatasourceSearchAction;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequest;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequestBuilder;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchResponse;
import io.siren.federate.connector.document.SearchRestHandler;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * REST handler for the datasource get/search path. Performs a search on datasources.
 */
public class DatasourceSearchHandler extends

        SearchRestHandler<DatasourceSearchRequest, DatasourceSearchResponse, DatasourceSearchRequestBuilder>
        implements DatasourcePaths {

    public static final String SEARCH_SEGMENT = "_search";

    /**
     * Resolves to "/_siren/connector/datasource/_search", built from the base path and
     * SEARCH_SEGMENT.
     */
    public static final String SEARCH_PATH = BASE_PATH +  "/" + SEARCH_SEGMENT;

    public DatasourceSearchHandler(final Settings settings,
                                   final RestController controller) {
        super(SEARCH_PATH, settings, controller, DatasourceSearchAction.INSTANCE);
    }

    @Override
    protected DatasourceSearchRequest parseRequest(final RestRequest request) {
        // The whole RestRequest goes to the request's constructor, so the parameters and body
        // fields read for the search are decided there.
        return new DatasourceSearchRequest(request);
    }

    @Override
    public String getName() {
        return "get_search_datasource";
    }

}
