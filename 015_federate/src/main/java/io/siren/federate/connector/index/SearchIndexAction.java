/*
 * Serves a search over the connector's index through a cluster admin action and writes the
 * action's response as the HTTP body. routes binds one GET path. prepareRequest builds the
 * transport request using node settings passed in at construction, and returns a consumer that
 * runs the action once the framework supplies a channel. The anonymous listener serializes the
 * response and always answers 200. Failures are left to the listener's inherited handling.
 */
package io.siren.federate.connector.index;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.search.IndexSearchAction;
import io.siren.federate.connector.action.index.search.IndexSearchRequest;
import io.siren.federate.connector.action.index.search.IndexSearchResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class SearchIndexAction extends IndexBaseAction {

  /**
   * Kept as its own constant so that searchPath and any caller needing only the segment use the
   * same text.
   */
  public static final String searchSegment = "_search";

  /**
   * Resolves to "/_siren/connector/index/_search".
   */
  public static final String searchPath =
      "/_siren/connector/index".concat("/").concat(searchSegment);

  public SearchIndexAction(final Settings settings, final RestController restController) {
    // prepareRequest later reads the settings handed to the base as this.settings, so the searched
    // index is fixed per node and not per call.
    super(settings);
  }

  @Override
  public String getName() {
    return "search_index_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(
        new Route(RestRequest.Method.GET, SearchIndexAction.searchPath));
  }

  @Override
  protected RestChannelConsumer prepareRequest(
      final RestRequest restRequest, final NodeClient nodeClient) throws IOException {

    // Nothing is copied from restRequest, so query parameters and any body are ignored.
    final IndexSearchRequest getRequest = new IndexSearchRequest();

    // the segment comes from the node settings, not from the request
    getRequest.setIndex(ConnectorSettings.indicesIndexSetting.get(this.settings));

    // The action is not run until the framework calls this consumer with a channel.
    return channel ->
        nodeClient.admin().cluster().execute(IndexSearchAction.INSTANCE,
            getRequest,
            new RestBuilderListener<IndexSearchResponse>(channel) {

              @Override
              public RestResponse buildResponse(
                  final IndexSearchResponse getResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                return toRestResponse(getResponse, xContentBuilder);
              }

              public final RestResponse toRestResponse(
                  final IndexSearchResponse getResponse,
                  final XContentBuilder xContentBuilder)
                  throws Exception {

                // EMPTY_PARAMS means no request parameters affect how the response is rendered.
                getResponse.toXContent(xContentBuilder, ToXContent.EMPTY_PARAMS);

                // The status is OK on every success; there is no not-found branch here, unlike the
                // ingestion handlers.
                return new RestResponse(RestStatus.OK, xContentBuilder);
              }
            });
  }
}
