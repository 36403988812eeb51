/*
 * Serves GET and POST on /{index}/_siren/fingerprint. It turns the comma-separated index path
 * part, the indices options parameters and an optional body holding one query field into a
 * FingerprintRequest. It then runs FingerprintAction through the node client and answers with the
 * shard header and the computed fingerprint.
 */
package io.siren.federate.core.rest.admin;

import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintRequest;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.action.RestActions;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The fingerprint of the documents of the indices that match a query (match_all without a body): a
 * hash of the per-shard hashes, which changes when a matching document changes.
 */
public class FingerprintRestHandler extends BaseRestHandler {

    /**
     * The controller is not used; the routes come from routes().
     */
    public FingerprintRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_fingerprint";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/{index}/_siren/fingerprint"),
                new Route(RestRequest.Method.POST, "/{index}/_siren/fingerprint"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final FingerprintRequest fingerprintRequest = new FingerprintRequest();
        // A path part such as "a,b" gives the indices [a, b].
        fingerprintRequest.indices(Strings.splitStringByCommaToArray(request.param("index")));
        // Reads indices options from the request parameters, falling back to the options the
        // request already holds.
        fingerprintRequest.indicesOptions(IndicesOptions.fromRequest(request, fingerprintRequest.indicesOptions()));
        // Set before parsing, so a missing body, or a body without a query field, keeps match_all.
        fingerprintRequest.setQuery(QueryBuilders.matchAllQuery());
        if (request.hasContentOrSourceParam()) {
            try (XContentParser parser = request.contentOrSourceParamParser()) {
                // Moves onto the body's START_OBJECT. The loop then reads one field name and its
                // value per pass, and stops at the first token that is not a field name, such as
                // END_OBJECT.
                parser.nextToken();
                while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
                    final String fieldName = parser.currentName();
                    // Advances to the value, so parseTopLevelQuery starts at the query object.
                    parser.nextToken();
                    if ("query".equals(fieldName)) {
                        fingerprintRequest.setQuery(AbstractQueryBuilder.parseTopLevelQuery(parser));
                    } else {
                        // Any other field, for example {"size": 1}, rejects the whole request
                        // before any action is executed.
                        throw new IllegalArgumentException("request body does not support [" + fieldName + "]");
                    }
                }
            }
        }
        // The action runs only when the returned channel consumer is invoked; computeFingerprint
        // is called once the response arrives.
        return channel -> client.execute(FingerprintAction.INSTANCE, fingerprintRequest, new RestBuilderListener<FingerprintResponse>(channel) {
            @Override
            public RestResponse buildResponse(FingerprintResponse response, XContentBuilder builder) throws Exception {
                builder.startObject();
                RestActions.buildBroadcastShardsHeader(builder, request, response);
                builder.field("fingerprint", response.computeFingerprint());
                builder.endObject();
                // The HTTP status is taken from the response rather than fixed to OK.
                return new RestResponse(response.getRestStatus(), builder);
            }
        });
    }
}
