/*
 * Serves PUT and POST on /_siren/connector/ingestion/{id} through the generic config-document put
 * handler. The base class is given the path, a fixed "_all" argument and PutIngestionAction. It
 * calls back into createRequest to get a PutIngestionRequest in the type this action expects.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.put.PutIngestionAction;
import io.siren.federate.connector.action.ingestion.put.PutIngestionRequest;
import io.siren.federate.connector.rest.configdocument.PutConfigDocumentRestHandler;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.xcontent.XContentType;

@Deprecated(since = "33.0")
public class IngestionPutRestHandler extends PutConfigDocumentRestHandler<PutIngestionRequest> implements IngestionPaths {
    public static final String putPath = BASE_PATH + "/{id}";

    public IngestionPutRestHandler(RestController controller) {
        super(putPath, "_all", controller, PutIngestionAction.INSTANCE);
    }

    @Override
    public List<Route> routes() {
        // PUT and POST are interchangeable here; both map to the same path and the same request
        // building.
        return Collections.unmodifiableList(Arrays.asList(
                Route.builder(RestRequest.Method.PUT, putPath)
                        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build(),
                Route.builder(RestRequest.Method.POST, putPath)
                        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build()));
    }

    @Override
    protected PutIngestionRequest createRequest(String id, BytesReference content, XContentType xContentType) {
        return new PutIngestionRequest(id, content, xContentType);
    }

    @Override
    public String getName() {
        return "ingestion_put_action";
    }
}
