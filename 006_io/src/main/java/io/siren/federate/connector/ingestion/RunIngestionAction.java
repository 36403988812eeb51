/*
 * Exposes POST /_siren/connector/ingestion/{id}/_run. It wraps the id in a
 * ConfigDocumentGetRequest and forwards it to the cluster-level run-ingestion transport action,
 * and RunIngestionListener renders the result. Unlike its sibling handlers, it reaches the prefix
 * through IngestionRoutes.basePath instead of implementing the interface, and it sends no request
 * body.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class RunIngestionAction extends BaseRestHandler {
  public static final String runPath =
      IngestionRoutes.basePath.concat("/{id}/_run");

  public RunIngestionAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "run_ingestion_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.POST, runPath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) throws IOException {
    ConfigDocumentGetRequest req =
        new ConfigDocumentGetRequest(restRequest.param("id"));

    // The transport action is referenced by its fully qualified name because it has the same
    // simple name as this REST class.
    return channel -> client.admin().cluster()
        .execute(io.siren.federate.connector.action.ingestion.run.RunIngestionAction.INSTANCE, req,
            new RunIngestionListener(this, channel));
  }
}
