/*
 * Registers a deprecated POST that validates an ingestion item. Handling is inherited from
 * ValidateConfigAction, which receives the validate path, the controller and the ingestion
 * validate action type.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.validate.IngestionValidateActions;
import io.siren.federate.connector.rest.ValidateConfigAction;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionValidateAction extends ValidateConfigAction implements IngestionPaths {

  /**
   * Resolves to "/_siren/connector/ingestion/{id}/_validate".
   */
  public static final String validatePath = basePath.concat("/{id}/_validate");

  public IngestionValidateAction(RestController controller) {
    super(validatePath, controller, IngestionValidateActions.INSTANCE);
  }

  @Override
  public List<Route> routes() {
    // Only POST is bound, and it is marked deprecated with the current REST API version.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.POST, validatePath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next"
                    + " major release.",
                RestApiVersion.current())
            .build()
    );
  }

  @Override
  public String getName() {
    return "ingestion_validate_action";
  }

}
