/*
 * Serves GET on /_siren/connector/ingestion/{id} through the generic config-document get handler.
 * That handler is typed with IngestionGetResponse and given IngestionGetActions, so the base class
 * does the fetch and builds the response.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.get.IngestionGetActions;
import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.rest.configdocument.GetConfigDocumentRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionGetRestHandler extends GetConfigDocumentRestHandler<IngestionGetResponse> implements IngestionPaths {
    public static final String getPath = BASE_PATH + "/{id}";

    public IngestionGetRestHandler(RestController controller) {
        // The path and actions given here drive the base handler; the type argument on the class
        // line must match the response these actions produce.
        super(getPath, controller, IngestionGetActions.INSTANCE);
    }
    @Override
    public List<Route> routes() {
        // Only GET is routed. Delete and put use the same path with other methods.
        return Collections.singletonList(Route.builder(RestRequest.Method.GET, getPath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }

    @Override
    public String getName() {
        return "ingestion_get_action";
    }
}
