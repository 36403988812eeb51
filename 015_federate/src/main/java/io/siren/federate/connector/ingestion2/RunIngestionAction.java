/*
 * Handles a deprecated POST that runs an ingestion item by id. The path id is wrapped in a
 * ConfigDocumentGetRequest. That request is executed as the run-ingestion cluster admin action.
 * routes binds the single path and marks it deprecated. prepareRequest builds the request eagerly
 * and returns a consumer that executes it once a channel is ready. The listener serializes the
 * RunIngestionResponse and maps its found flag to 200 or 404.
 */
package io.siren.federate.connector.ingestion2;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.run.RunIngestionActionType;
import io.siren.federate.connector.action.run.RunIngestionResponse;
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
public class RunIngestionAction extends BaseRestHandler {

  /**
   * Resolves to "/_siren/connector/ingestion/{id}/_run".
   */
  public static final String runPath = IngestionPaths.basePath.concat("/{id}/_run");

  public RunIngestionAction(final RestController controller) {
  }

  @Override
  public String getName() {
    return "run_ingestion_action";
  }

  @Override
  public List<Route> routes() {
    // A single POST route carrying the standard ingestion deprecation message.
    return Collections.singletonList(
        Route.builder(RestRequest.Method.POST, RunIngestionAction.runPath)
            .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next"
                    + " major release.",
                RestApiVersion.current())
            .build()
    );
  }

  @Override
  protected final BaseRestHandler.RestChannelConsumer prepareRequest(
      final RestRequest restRequest, final NodeClient nodeClient) throws IOException {

    // Only the id is taken from the request; any request body is ignored, so a run is driven
    // entirely by what is stored under that id.
    final ConfigDocumentGetRequest runConfigDocumentRequest =
        new ConfigDocumentGetRequest(restRequest.param("id"));

    // Nothing is executed until the framework invokes this consumer with the response channel.
    return channel ->
        nodeClient
            .admin()
            .cluster()
            .execute(
                RunIngestionActionType.INSTANCE,
                runConfigDocumentRequest,
                new RestBuilderListener<RunIngestionResponse>(channel) {

                  @Override
                  public RestResponse buildResponse(
                      final RunIngestionResponse runConfigDocumentsResponse,
                      final XContentBuilder xContentBuilder)
                      throws Exception {

                    // Delegates so that the serialization and status choice sit in one method.
                    return toRestResponse(runConfigDocumentsResponse, xContentBuilder);
                  }

                  public final RestResponse toRestResponse(
                      final RunIngestionResponse runConfigDocumentsResponse,
                      final XContentBuilder xContentBuilder)
                      throws Exception {

                    // The response is written to the builder before the status check, so a
                    // not-found reply still has a body.
                    runConfigDocumentsResponse.toXContent(xContentBuilder, ToXContent.EMPTY_PARAMS);

                    // isFound selects the status: true gives 200 and false gives 404, for example
                    // when the action reports no item under the given id.
                    return new RestResponse(
                        runConfigDocumentsResponse.isFound()
                            ? RestStatus.OK
                            : RestStatus.NOT_FOUND,
                        xContentBuilder);
                  }
                });
  }
}
