/*
 * Serves DELETE requests for a virtual index by id. prepareRequest wraps the path id in a
 * DeleteIndexRequest2 and returns a consumer that runs the index delete action through the cluster
 * admin client. The listener serialises the DeleteIndexResponse and maps its acknowledgement flag
 * to the HTTP status.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.delete.DeleteIndexRequest2;
import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;
import io.siren.federate.connector.action.index.delete.IndexDeleteAction;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestIndexDeleteAction extends RestIndexHandlerBase {

    /**
     * Resolves to /_siren/connector/index/{id}, the same path the get and put handlers use; the
     * HTTP method in routes() tells them apart.
     */
    public static final String indexDeletePath = indexPath.concat("/{id}");

    public RestIndexDeleteAction(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "siren_delete_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.DELETE, indexDeletePath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        DeleteIndexRequest2 deleteRequest = new DeleteIndexRequest2(request.param("id"));
        // The action runs only when Elasticsearch hands the channel to this consumer.
        return channel -> client.admin().cluster().execute(IndexDeleteAction.INSTANCE, deleteRequest,
                new RestBuilderListener<DeleteIndexResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(DeleteIndexResponse response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(DeleteIndexResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The status comes from isAcknowledged(), not from a found flag. An
                        // unacknowledged delete is reported as 404, with the response body still
                        // included.
                        return new RestResponse(response.isAcknowledged() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
