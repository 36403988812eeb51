/*
 * Accepts a body for an index id through PUT or POST and passes it to the put-index action.
 * prepareRequest rejects the reserved search id, then builds the request from the id, the raw
 * content and its content type. It copies the optional concurrency parameters and returns a
 * consumer that runs the action and replies through PutIndexResponseListener.
 */
package io.siren.federate.connector.index.rest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

import io.siren.federate.connector.action.index.put.IndexPutAction;
import io.siren.federate.connector.action.index.put.IndexPutRequest;

public class PutIndexRestHandler extends AbstractIndexRestHandler {

    public static final String PUT_PATH = INDEX_PATH.concat("/{id}");

    public PutIndexRestHandler(final Settings settings, final RestController restController) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        // Both methods lead to the same prepareRequest, so PUT and POST behave identically.
        return Collections.unmodifiableList(Arrays.asList(
          new Route(RestRequest.Method.PUT, PUT_PATH),
          new Route(RestRequest.Method.POST, PUT_PATH)
        ));
    }

    @Override
    public String getName() {
        return "put_index_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // the search endpoint shares the path, so this id cannot name a virtual index
        if (request.param("id").compareToIgnoreCase(SearchIndexRestHandler.SEARCH_ID) == 0) {
            // This is thrown while the request is being prepared, before any action runs; because
            // the comparison ignores case, an id such as _SEARCH is rejected too.
            throw new IllegalArgumentException(String.format("[%s] invalid virtual index id.", SearchIndexRestHandler.SEARCH_ID));
        }
        final IndexPutRequest putIndexRequest = new IndexPutRequest(request.param("id"), request.content(), request.getXContentType());
        // When if_seq_no or if_primary_term is absent, the request's own current value is passed
        // in as the default, so that value stays unchanged.
        putIndexRequest.setIfSeqNo(request.paramAsLong("if_seq_no", putIndexRequest.getIfSeqNo()));
        putIndexRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", putIndexRequest.getIfPrimaryTerm()));
        return channel -> client.admin().cluster().execute(IndexPutAction.INSTANCE, putIndexRequest, new PutIndexResponseListener(this, channel));
    }

    @Override
    public boolean supportsContentStream() {
        // Lets the framework hand this handler a streamed body, which request.content() then
        // reads.
        return true;
    }
}
