/*
 * Serves GET on /_siren/connector/ingestion/_all through the generic config-document search
 * handler. The handler is typed with the ingestion search request, response and builder. It hands
 * the path and IngestionSearchAction to the base class and supplies parseRequest, so that the REST
 * request becomes an IngestionSearchRequest.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.search.IngestionSearchAction;
import io.siren.federate.connector.action.ingestion.search.IngestionSearchRequest;
import io.siren.federate.connector.action.ingestion.search.IngestionSearchRequestBuilder;
import io.siren.federate.connector.action.ingestion.search.IngestionSearchResponse;
import io.siren.federate.connector.rest.configdocument.SearchConfigDocumentRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class SearchIngestionRestHandler
        extends SearchConfigDocumentRestHandler<IngestionSearchRequest, IngestionSearchResponse, IngestionSearchRequestBuilder>
        implements IngestionPaths {
    /**
     * This literal becomes the last path segment, so changing it changes the public URL.
     */
    public static final String ALL_INDICES = "_all";

    /**
     * Resolves to /_siren/connector/ingestion/_all. Its literal segment sits where the get
     * handler's GET route has {id}.
     */
    public static final String searchPath = BASE_PATH + "/" + ALL_INDICES;

    public SearchIngestionRestHandler(RestController controller) {
        super(searchPath, controller, IngestionSearchAction.INSTANCE);
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(Route.builder(RestRequest.Method.GET, searchPath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }

    @Override
    protected IngestionSearchRequest parseRequest(RestRequest request) {
        return new IngestionSearchRequest(request);
    }

    @Override
    public String getName() {
        // This name identifies the handler in Elasticsearch's REST usage statistics.
        return "get_search_ingestion";
    }
}
