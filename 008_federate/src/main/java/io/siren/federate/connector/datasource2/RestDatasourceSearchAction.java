/*
 * Exposes search over datasources by binding the generic config-document search handler to the
 * datasource search path and action. parseRequest builds a DatasourceSearchRequest straight from
 * the incoming REST request.
 */
package io.siren.federate.connector.datasource2;

import io.siren.federate.connector.action.datasource.search.DatasourceSearchAction;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequest;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchResponse;
import io.siren.federate.connector.action.datasource.search.DatasourceSearchRequestBuilder;
import io.siren.federate.connector.rest.configdocument.SearchConfigDocumentRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public class RestDatasourceSearchAction
        extends SearchConfigDocumentRestHandler<DatasourceSearchRequest, DatasourceSearchResponse, DatasourceSearchRequestBuilder>
        implements DatasourcePaths {

    public static final String searchSegment = "_search";
    /**
     * Resolves to /_siren/connector/datasource/_search. This has the same shape as a per-id path
     * whose id is _search, so the segment is kept as a named constant.
     */
    public static final String datasourceSearchPath = datasourcePath + "/" + searchSegment;

    public RestDatasourceSearchAction(RestController controller) {
        super(datasourceSearchPath, controller, DatasourceSearchAction.INSTANCE);
    }

    @Override
    protected DatasourceSearchRequest parseRequest(RestRequest request) {
        return new DatasourceSearchRequest(request);
    }

    @Override
    public String getName() {
        return "get_search_datasource";
    }
}
