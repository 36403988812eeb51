/*
 * Registers a deprecated GET endpoint that runs an ingestion search through the generic
 * SearchRestHandler base. The base receives the path, the controller and the search action type.
 * This class supplies the route, the handler name and a factory that turns the incoming
 * RestRequest into an IngestionSearchRequest.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.search.IngestionSearchAction;
import io.siren.federate.connector.search.IngestionSearchRequest;
import io.siren.federate.connector.search.IngestionSearchRequestBuilder;
import io.siren.federate.connector.search.IngestionSearchResponse;
import io.siren.federate.connector.rest.SearchRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class GetSearchIngestionAction
    extends SearchRestHandler<IngestionSearchRequest, IngestionSearchResponse,
    IngestionSearchRequestBuilder> implements IngestionPaths {

  public static final String allSegment = "_all";

  /**
   * Resolves to "/_siren/connector/ingestion/_all".
   */
  public static final String allPath = basePath.concat("/").concat(allSegment);

  public GetSearchIngestionAction(RestController restController) {
    // The base receives the same allPath that routes() registers, so the two must stay in step.
    super(allPath, restController, IngestionSearchAction.INSTANCE);
  }

  @Override
  protected IngestionSearchRequest createRequest(final RestRequest restRequest) {
    // The whole RestRequest is handed over, so the search request reads its own parameters and
    // body.
    return new IngestionSearchRequest(restRequest);
  }

  @Override
  public List<Route> routes() {
    // Only GET is routed, and it is marked deprecated with the current REST API version.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.GET, allPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next"
                    + " major release.",
                RestApiVersion.current())
            .build()
    );
  }

  @Override
  public String getName() {
    return "get_search_ingestion";
  }

}
