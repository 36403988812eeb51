/*
 * Registers a REST endpoint that takes a datasource id from the URL and a request body, wraps them
 * in a SampleRequest, and runs the SampleAction transport action on the cluster admin client.
 * DatasourceSampleListener receives the SampleResponse, serializes it, and picks the HTTP status.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.action.ingestion.sample.SampleAction;
import io.siren.federate.connector.action.ingestion.sample.SampleRequest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class DatasourceSampleAction extends BaseRestHandler implements IngestionRoutes {
  /**
   * Resolves to /_siren/connector/ingestion/{id}/_sample, so a POST to .../ingestion/abc/_sample
   * binds id to abc.
   */
  public static final String samplePath =
      basePath.concat("/{id}/_sample");

  public DatasourceSampleAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "datasource_query_sample_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.POST, samplePath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) {
    // The id and body are read here, before the consumer is returned, because the framework checks
    // after prepareRequest that every path parameter was consumed.
    SampleRequest sampleRequest =
        new SampleRequest(
            restRequest.param("id"),
            restRequest.content(),
            restRequest.getXContentType()
            );

    return channel -> client.admin().cluster()
        .execute(SampleAction.INSTANCE, sampleRequest,
            new DatasourceSampleListener(this, channel));
  }
}
