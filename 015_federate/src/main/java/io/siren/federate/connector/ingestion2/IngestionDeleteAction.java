/*
 * Registers a deprecated DELETE on an ingestion item path. All request handling is left to
 * DeleteConfigRestHandler, which is given the path, the controller and the ingestion delete action
 * type.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.delete.IngestionDeleteActions;
import io.siren.federate.connector.rest.DeleteConfigRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionDeleteAction extends DeleteConfigRestHandler implements IngestionPaths {

  /**
   * Same text as itemPath in IngestionGetAction and IngestionPutAction; the HTTP method alone
   * tells these handlers apart.
   */
  public static final String itemPath = basePath.concat("/{id}");

  public IngestionDeleteAction(RestController controller) {
    // The path passed to the base matches the route registered below.
    super(itemPath, controller, IngestionDeleteActions.INSTANCE);
  }

  @Override
  public List<Route> routes() {
    // Only DELETE is bound here.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.DELETE, itemPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next"
                    + " major release.",
                RestApiVersion.current())
            .build()
    );
  }

  @Override
  public String getName() {
    return "ingestion_delete_action";
  }
}
