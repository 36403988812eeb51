/*
 * Serves PUT and POST on /_siren/connector/index/{id} to store a virtual index. The path id, raw
 * body and content type form an IndexPutRequest, and optional if_seq_no and if_primary_term values
 * are copied onto it. IndexPutAction then runs through the cluster admin client, and
 * PutIndexListener writes the result.
 */
package io.siren.federate.connector.index;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.put.IndexPutAction;
import io.siren.federate.connector.action.index.put.IndexPutRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * REST action to manage Virtual Indices
 */
public class PutIndexAction extends IndexBaseAction {

    public static final String PUT_INDEX_PATH = INDEX_BASE_PATH.concat("/{id}");
    
    public PutIndexAction(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        // PUT and POST share one path and one code path, so both methods behave identically.
        return Collections.unmodifiableList(
                Arrays.asList(
                        new Route(RestRequest.Method.PUT, PUT_INDEX_PATH),
                        new Route(RestRequest.Method.POST, PUT_INDEX_PATH)
                )
        );
    }

    @Override
    public String getName() {
        return "put_index_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Rejects the id _search in any letter case, such as _SEARCH or _Search, before any action
        // is sent; the message always names the lower-case form.
        if (request.param("id").compareToIgnoreCase("_search")==0){
            throw new IllegalArgumentException(String.format("[%s] invalid virtual index id.", "_search"));
        }        
        final IndexPutRequest putIndexRequest =
                new IndexPutRequest(request.param("id"), request.content(), request.getXContentType());

        // The current values serve as defaults, so leaving out if_seq_no or if_primary_term keeps
        // the request as constructed; when given, each must parse as a long.
        putIndexRequest.setIfSeqNo(request.paramAsLong("if_seq_no", putIndexRequest.getIfSeqNo()));
        putIndexRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", putIndexRequest.getIfPrimaryTerm()));

        return channel -> client.admin().cluster()
                .execute(IndexPutAction.INSTANCE, putIndexRequest, new PutIndexListener(this, channel));
    }

    /**
     * Returning true lets the handler accept a streamed request body.
     */
    @Override
    public boolean supportsContentStream() {
        return true;
    }
}
