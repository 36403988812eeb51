/*
 * Exposes the shared config-document validate handler as POST on
 * /_siren/connector/ingestion/{id}/_validate. It passes IngestionValidateActions to the base
 * class, which handles the request and response. This class only adds the deprecated route and a
 * name.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.validate.IngestionValidateActions;
import io.siren.federate.connector.rest.configdocument.ValidateConfigDocumentRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionValidateRestHandler extends ValidateConfigDocumentRestHandler implements IngestionPaths {
    /**
     * The _validate suffix keeps this path apart from the plain {id} path used by get, put and
     * delete.
     */
    public static final String validatePath = BASE_PATH + "/{id}/_validate";

    public IngestionValidateRestHandler(RestController controller) {
        super(validatePath, controller, IngestionValidateActions.INSTANCE);
    }
    @Override
    public List<Route> routes() {
        // Only POST is routed, with the shared deprecation message.
        return Collections.singletonList(Route.builder(RestRequest.Method.POST, validatePath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }
    @Override
    public String getName() {
        return "ingestion_validate_action";
    }

}
