/*
 * Serves POST /_siren/connector/ingestion/{id}/_transforms. The id, the request body and the
 * body's content type become a ConfigDatasourceRequest, which runs through SuggestIngestionAction
 * on the cluster admin client. SuggestTransformsListener writes the suggested transforms back as
 * the HTTP response.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.action.ingestion.suggest.SuggestIngestionAction;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class SuggestTransformsAction extends BaseRestHandler implements IngestionRoutes {
  public static final String transformsPath =
      basePath.concat("/{id}/_transforms");

  public SuggestTransformsAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "datasource_suggest_transforms_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.POST, transformsPath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) {
    // The body travels with its XContentType so the transport side can parse it in the format the
    // client declared. The id is read now so the framework does not reject the request for an
    // unconsumed path parameter.
    ConfigDatasourceRequest req =
        new ConfigDatasourceRequest(
            restRequest.param("id"),
            restRequest.content(),
            restRequest.getXContentType()
            );

    return channel -> client.admin().cluster()
        .execute(SuggestIngestionAction.INSTANCE, req,
            new SuggestTransformsListener(this, channel));
  }
}
