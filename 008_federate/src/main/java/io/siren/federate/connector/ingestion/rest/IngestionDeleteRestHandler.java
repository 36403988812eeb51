/*
 * Maps DELETE on /_siren/connector/ingestion/{id} to the shared config-document delete handler. It
 * passes the path and IngestionDeleteActions to the base class, which does the request work. This
 * class adds only the deprecated route and the handler name.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.delete.IngestionDeleteActions;
import io.siren.federate.connector.rest.configdocument.DeleteConfigDocumentRestHandler;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

@Deprecated(since = "33.0")
public class IngestionDeleteRestHandler extends DeleteConfigDocumentRestHandler implements IngestionPaths {
    public static final String deletePath = BASE_PATH + "/{id}";

    public IngestionDeleteRestHandler(RestController controller) {
        super(deletePath, controller, IngestionDeleteActions.INSTANCE);
    }
    @Override
    public List<Route> routes() {
        // This route shares the {id} path with the get and put handlers; only the HTTP method
        // tells them apart.
        return Collections.singletonList(Route.builder(RestRequest.Method.DELETE, deletePath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }
    @Override
    public String getName() {
        // Identifies this handler in Elasticsearch's REST usage statistics.
        return "ingestion_delete_action";
    }

}
