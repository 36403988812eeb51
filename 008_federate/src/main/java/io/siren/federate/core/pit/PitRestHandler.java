/*
 * Serves two routes from one handler and tells them apart by HTTP method. POST opens an
 * Elasticsearch point in time on the indices of the path and answers an id encoded together with
 * those indices. The other route parses a close request from the body, fills its context from the
 * REST call and runs the close-pit action.
 */
package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.ref.ClosePitAction;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.planner.pit.PitIdCodec;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.search.OpenPointInTimeRequest;
import org.elasticsearch.action.search.OpenPointInTimeResponse;
import org.elasticsearch.action.search.TransportOpenPointInTimeAction;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.rest.action.RestToXContentListener;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Opens a Federate point in time on the indices of the path (parameter keep_alive), answering its encoded
 * id, which carries the indices it covers; closes one given by the body {"id": "..."}.
 */
public class PitRestHandler extends BaseRestHandler {

    public PitRestHandler() {
    }

    @Override
    public String getName() {
        return "siren_federate_close_pit";
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, "/{index}/siren/_pit"), new Route(RestRequest.Method.DELETE, "/siren/_pit"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Only the two declared routes reach this handler, so a request that is not POST is the
        // DELETE close route.
        if (request.method() == RestRequest.Method.POST) {
            // The index path parameter is split on commas: "a,b" gives [a, b]. That array is both
            // the target of the open request and what the encoded id records.
            final String[] indices = Strings.splitStringByCommaToArray(request.param("index"));
            final OpenPointInTimeRequest openRequest = new OpenPointInTimeRequest(indices);
            // A value such as "5m" is parsed into a TimeValue; without the parameter, the default
            // null is what reaches keepAlive.
            openRequest.keepAlive(TimeValue.parseTimeValue(request.param("keep_alive"), null, "keep_alive"));
            return channel -> client.execute(TransportOpenPointInTimeAction.TYPE, openRequest, new RestBuilderListener<>(channel) {
                @Override
                public RestResponse buildResponse(OpenPointInTimeResponse response, XContentBuilder builder) throws Exception {
                    // The id returned is not the raw Elasticsearch id but PitIdCodec's encoding of
                    // it together with the indices; withRewrittenBody decodes it back when a later
                    // search body names it.
                    builder.startObject().field("id", PitIdCodec.encodePitId(response.getPointInTimeId(), indices)).endObject();
                    return new RestResponse(RestStatus.OK, builder);
                }
            });
        }
        final ClosePitRequest closePitRequest;
        // try-with-resources closes the parser as soon as the close request is parsed, before the
        // action runs.
        try (XContentParser parser = request.contentOrSourceParamParser()) {
            closePitRequest = ClosePitRequest.parse(parser);
        }
        closePitRequest.getRequestContext().fromRestRequest(request);
        return channel -> client.execute(ClosePitAction.INSTANCE, closePitRequest, new RestToXContentListener<>(channel));
    }
}
