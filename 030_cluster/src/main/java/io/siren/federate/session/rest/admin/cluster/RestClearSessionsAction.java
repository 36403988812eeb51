/*
 * Maps DELETE on the sessions path, either bare or followed by a comma-separated list of session
 * ids, to the cluster clear-sessions action. Ids from the path go into a ClearSessionsRequest
 * first, and an optional request body is then parsed into the same request. The returned consumer
 * runs the action and writes the result back as XContent.
 */
package io.siren.federate.session.rest.admin.cluster;

import io.siren.federate.session.action.admin.cluster.ClearSessionsAction;
import io.siren.federate.session.action.admin.cluster.ClearSessionsRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestToXContentListener;

public class RestClearSessionsAction extends SessionsRestHandler {

    public RestClearSessionsAction(RestController controller) {

    }

    @Override
    public String getName() {
        return "clear_sessions_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(new Route(RestRequest.Method.DELETE, PATH),
                new Route(RestRequest.Method.DELETE, PATH + "/{session_id}")));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Null when the bare PATH route matched, because only the second route binds session_id.
        final String sessionIds = request.param("session_id");
        final ClearSessionsRequest clearRequest = new ClearSessionsRequest();
        // Path ids are set before the body is parsed, so anything fromXContent sets is applied
        // after them.
        clearRequest.sessionIds(splitSessionIds(sessionIds));
        // The request body is optional; when present it is parsed into the request
        request.withContentOrSourceParamParserOrNull(xContentParser -> {
            if (xContentParser != null) {
                try {
                    clearRequest.fromXContent(xContentParser);
                } catch (IOException e) {
                    throw new IllegalArgumentException("Failed to parse request body", e);
                }
            }
        });
        // Nothing runs until the channel is supplied, and the response is written through its own
        // toXContent.
        return channel -> client.admin().cluster().execute(ClearSessionsAction.INSTANCE, clearRequest, new RestToXContentListener<>(channel));
    }

    /**
     * For example, "a,b" gives ["a", "b"], and null gives an empty array, meaning the path named
     * no sessions.
     */
    private static String[] splitSessionIds(String sessionIds) {
        if (sessionIds == null) {
            return Strings.EMPTY_ARRAY;
        }
        return Strings.splitStringByCommaToArray(sessionIds);
    }
}
