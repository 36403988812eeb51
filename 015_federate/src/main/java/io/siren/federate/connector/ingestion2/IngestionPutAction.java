/*
 * Registers a deprecated create-or-replace endpoint for an ingestion item on both PUT and POST.
 * Parsing and dispatch are inherited from PutConfigRestHandler, which is given the item path, an
 * "_all" argument, the controller and the put ingestion action type. This class supplies the
 * routes, the handler name and the factory that builds PutIngestionRequest from an id, a body and
 * a content type.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.put.PutIngestionAction;
import io.siren.federate.connector.action.put.PutIngestionRequest;
import io.siren.federate.connector.rest.PutConfigRestHandler;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.xcontent.XContentType;

@Deprecated(since = "33.0")
public class IngestionPutAction extends PutConfigRestHandler<PutIngestionRequest>
    implements IngestionPaths {

  /**
   * Resolves to "/_siren/connector/ingestion/{id}".
   */
  public static final String itemPath = basePath.concat("/{id}");

  public IngestionPutAction(RestController controller) {
    // "_all" is passed through to the base unchanged alongside the item path.
    super(itemPath, "_all", controller, PutIngestionAction.INSTANCE);
  }

  @Override
  public List<Route> routes() {
    // PUT and POST share one path and one deprecation message; the list is unmodifiable so callers
    // cannot change the registered routes.
    return Collections.unmodifiableList(Arrays.asList(
        Route.builder(RestRequest.Method.PUT, itemPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed"
                    + " in next major release.",
                RestApiVersion.current()).build(),
        Route.builder(RestRequest.Method.POST, itemPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed"
                    + " in next major release.",
                RestApiVersion.current()).build()
    ));
  }

  @Override
  protected PutIngestionRequest createRequest(String id, BytesReference content,
      XContentType contentType) {
    return new PutIngestionRequest(id, content, contentType);
  }

  @Override
  public String getName() {
    return "ingestion_put_action";
  }
}
