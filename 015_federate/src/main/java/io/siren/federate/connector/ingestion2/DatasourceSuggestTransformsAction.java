/*
 * Handles a deprecated POST that asks for suggested transforms for an ingestion item. The path id,
 * the raw body and its content type are wrapped in a QueryRequest. That request is executed as the
 * suggest-transform cluster admin action. The only route is flagged deprecated with the current
 * REST API version. prepareRequest builds the request immediately but runs it only when the
 * framework supplies a channel. The listener turns the response into XContent and maps its found
 * flag to the HTTP status.
 */
package io.siren.federate.connector.ingestion2;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.suggest.SuggestTransformAction;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
import io.siren.federate.connector.a.b.QueryRequest;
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
public class DatasourceSuggestTransformsAction extends BaseRestHandler implements IngestionPaths {

  /**
   * Resolves to "/_siren/connector/ingestion/{id}/_transforms"; the {id} placeholder is what
   * restRequest.param("id") returns.
   */
  public static final String transformsPath = basePath.concat("/{id}/_transforms");

  public DatasourceSuggestTransformsAction(final RestController controller) {
  }

  @Override
  public String getName() {
    return "datasource_suggest_transforms_action";
  }

  @Override
  public List<Route> routes() {
    // Exactly one POST route; the deprecation message travels with it so callers are told the
    // endpoint is going away.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.POST, DatasourceSuggestTransformsAction.transformsPath)
        .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next "
                + "major release.",
            RestApiVersion.current())
            .build()
    );
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest, final NodeClient nodeClient) {

    // The same three inputs as the sample handler, but wrapped in QueryRequest and dispatched to a
    // different action type.
    final QueryRequest suggestTransformsRequest =
        new QueryRequest(restRequest.param("id"),
            restRequest.content(),
            restRequest.getXContentType());

    return channel ->
        nodeClient.admin().cluster().execute(SuggestTransformAction.INSTANCE,
            suggestTransformsRequest,
            new RestBuilderListener<SuggestTransformResponse>(channel) {

              @Override
              public RestResponse buildResponse(
                  final SuggestTransformResponse suggestTransformResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                // Delegates so that the serialization and status logic lives in one named method.
                return toRestResponse(suggestTransformResponse, xContentBuilder);
              }

              public final RestResponse toRestResponse(
                  final SuggestTransformResponse suggestTransformResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                // Serialization happens first, so the response content is sent for both outcomes.
                suggestTransformResponse.toXContent(xContentBuilder, ToXContent.EMPTY_PARAMS);

                // isFound true gives 200 and false gives 404; only the status changes, never the
                // body.
                return new RestResponse(
                    suggestTransformResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                    xContentBuilder);
              }
            });
  }
}
