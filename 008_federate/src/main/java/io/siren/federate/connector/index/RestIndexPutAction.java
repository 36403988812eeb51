/*
 * Serves PUT and POST requests that create or update a virtual index by id. prepareRequest rejects
 * the reserved id used by the search endpoint and builds an IndexPutRequest from the path id and
 * the body. It then applies optional concurrency-check parameters and runs the index put action
 * through the cluster admin client. The listener writes the response and returns 201 for a newly
 * created index, 200 otherwise.
 */
package io.siren.federate.connector.index;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.put.IndexPutAction;
import io.siren.federate.connector.action.index.put.IndexPutRequest;
import io.siren.federate.connector.action.index.put.IndexPutResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestIndexPutAction extends RestIndexHandlerBase {

    public static final String indexPutPath = indexPath + "/{id}";

    public RestIndexPutAction(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(new Route(RestRequest.Method.PUT, indexPutPath),
                new Route(RestRequest.Method.POST, indexPutPath)));
    }

    @Override
    public String getName() {
        return "put_index_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        // "_search" is reserved for the search endpoint and cannot be used as an index id
        if (request.param("id").compareToIgnoreCase("_search") == 0) {
            // The comparison ignores case, so ids such as _SEARCH or _Search are rejected too,
            // before any request is built.
            throw new IllegalArgumentException(String.format("[%s] invalid virtual index id.", "_search"));
        }
        final IndexPutRequest putIndexRequest = new IndexPutRequest(request.param("id"), request.content(), request.getXContentType());
        // When if_seq_no or if_primary_term is absent, the request's own defaults are kept,
        // because the current getter values serve as fallbacks. A value that is not a number makes
        // paramAsLong throw.
        putIndexRequest.setIfSeqNo(request.paramAsLong("if_seq_no", putIndexRequest.getIfSeqNo()));
        putIndexRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", putIndexRequest.getIfPrimaryTerm()));
        return channel -> client.admin().cluster().execute(IndexPutAction.INSTANCE, putIndexRequest,
                new RestBuilderListener<IndexPutResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(IndexPutResponse response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(IndexPutResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // Both outcomes carry the serialised body; only the status differs.
                        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
                    }
                });
    }

    @Override
    public boolean supportsContentStream() {
        return true;
    }
}
