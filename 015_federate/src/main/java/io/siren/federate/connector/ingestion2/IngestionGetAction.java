/*
 * Registers a deprecated GET for a single ingestion item. Handling is inherited from
 * GetConfigRestHandler, typed to IngestionGetResponse and given the path, the controller and the
 * ingestion get action type.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.get.IngestionGetActions;
import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.rest.GetConfigRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionGetAction extends GetConfigRestHandler<IngestionGetResponse>
    implements IngestionPaths {

  /**
   * Shares the "/_siren/connector/ingestion/{id}" text with the delete and put handlers; only GET
   * routes here.
   */
  public static final String itemPath = basePath.concat("/{id}");

  public IngestionGetAction(RestController controller) {
    super(itemPath, controller, IngestionGetActions.INSTANCE);
  }

  @Override
  public List<Route> routes() {
    // One GET route, flagged deprecated with the current REST API version.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.GET, itemPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next"
                    + " major release.",
                RestApiVersion.current())
            .build()
    );
  }

  @Override
  public String getName() {
    return "ingestion_get_action";
  }

}
