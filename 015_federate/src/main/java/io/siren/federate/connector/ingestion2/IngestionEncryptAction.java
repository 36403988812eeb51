/*
 * Registers a deprecated encrypt endpoint for an ingestion item. PUT and POST both go to the same
 * handler. Request handling is inherited from EncryptConfigRestHandler, which receives the path,
 * the controller and the ingestion encrypt action type.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.encrypt.IngestionEncryptActions;
import io.siren.federate.connector.rest.EncryptConfigRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionEncryptAction extends EncryptConfigRestHandler implements IngestionPaths {

  /**
   * Resolves to "/_siren/connector/ingestion/{id}/_encrypt".
   */
  public static final String encryptPath = basePath.concat("/{id}/_encrypt");

  public IngestionEncryptAction(RestController controller) {
    super(encryptPath, controller, IngestionEncryptActions.INSTANCE);
  }

  @Override
  public List<Route> routes() {
    // Both verbs carry the same deprecation message. The list is wrapped as unmodifiable so the
    // returned routes cannot be altered by callers.
    return Collections.unmodifiableList(Arrays.asList(
        Route.builder(RestRequest.Method.PUT, encryptPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed"
                    + " in next major release.",
                RestApiVersion.current()).build(),
        Route.builder(RestRequest.Method.POST, encryptPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed"
                    + " in next major release.",
                RestApiVersion.current()).build()
    ));
  }

  @Override
  public String getName() {
    return "ingestion_encrypt_action";
  }

}
