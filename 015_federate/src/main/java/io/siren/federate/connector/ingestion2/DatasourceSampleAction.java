/*
 * Handles a deprecated POST that samples an ingestion item. The path id, the raw body and its
 * content type go to a cluster admin sample action. The reply is serialized back to the caller.
 * routes marks the only route as deprecated with the current REST API version, so calls carry the
 * deprecation message. prepareRequest builds the transport request straight away. The returned
 * consumer runs the action once a channel is available. The listener picks the HTTP status from
 * the response's found flag.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.sample.SampleIngestionAction;
import io.siren.federate.connector.action.sample.SampleIngestionRequest;
import io.siren.federate.connector.action.sample.SampleIngestionResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

@Deprecated(since = "33.0")
public class DatasourceSampleAction extends BaseRestHandler implements IngestionPaths {

  /**
   * With basePath from IngestionPaths this is "/_siren/connector/ingestion/{id}/_sample"; {id} is
   * read back below through restRequest.param("id").
   */
  public static final String samplePath = basePath.concat("/{id}/_sample");

  public DatasourceSampleAction(final RestController controller) {
  }

  @Override
  public String getName() {
    return "datasource_query_sample_action";
  }

  @Override
  public List<Route> routes() {
    // A single POST route; the deprecation message is attached to the route so the framework can
    // report it to callers.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.POST, DatasourceSampleAction.samplePath)
        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next "
                + "major release.",
            RestApiVersion.current())
            .build()
    );
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest, final NodeClient nodeClient) {

    // The body goes across unparsed, together with its declared content type, so parsing and
    // validation of the sample definition happen after this handler.
    final SampleIngestionRequest datasourceSampleRequest =
        new SampleIngestionRequest(restRequest.param("id"),
            restRequest.content(),
            restRequest.getXContentType());

    return channel ->
        nodeClient.admin().cluster().execute(SampleIngestionAction.INSTANCE,
            datasourceSampleRequest,
            new RestBuilderListener<SampleIngestionResponse>(channel) {

              @Override
              public RestResponse buildResponse(
                  final SampleIngestionResponse datasourceSampleResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                return toRestResponse(datasourceSampleResponse, xContentBuilder);
              }

              public final RestResponse toRestResponse(
                  final SampleIngestionResponse datasourceSampleResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                // The body is written before the status is chosen, so a 404 reply still carries
                // the serialized response.
                datasourceSampleResponse.toXContent(xContentBuilder, ToXContent.EMPTY_PARAMS);

                // getFound decides the status: true gives 200 and false gives 404, while the body
                // stays the same in both cases.
                return new RestResponse(
                    datasourceSampleResponse.getFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                    xContentBuilder);
              }
            });
  }
}
