/*
 * Exposes the shared config-document encrypt handler under
 * /_siren/connector/ingestion/{id}/_encrypt. It passes the path and IngestionEncryptActions to the
 * base class, which builds and runs the request. This class only declares deprecated routes and a
 * name.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.encrypt.IngestionEncryptActions;
import io.siren.federate.connector.rest.configdocument.EncryptConfigDocumentRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionEncryptRestHandler extends EncryptConfigDocumentRestHandler implements IngestionPaths {
    public static final String encryptPath = BASE_PATH + "/{id}/_encrypt";

    public IngestionEncryptRestHandler(RestController controller) {
        // The same encryptPath is given to the base class and used in routes(), so changing it
        // here moves both together.
        super(encryptPath, controller, IngestionEncryptActions.INSTANCE);
    }
    @Override
    public List<Route> routes() {
        // PUT and POST both route to the same path and are handled the same way. The list is
        // unmodifiable, so callers cannot add routes to it.
        return Collections.unmodifiableList(Arrays.asList(
                Route.builder(RestRequest.Method.PUT, encryptPath)
                        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build(),
                Route.builder(RestRequest.Method.POST, encryptPath)
                        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build()));
    }
    @Override
    public String getName() {
        return "ingestion_encrypt_action";
    }

}
