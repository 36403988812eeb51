package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.ref.ClosePitAction;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestToXContentListener;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Closes a Federate point in time: the body {"id": "..."} holds the encoded point-in-time id, which
 * carries the indices it covers.
 */
public class FederateRestHandlerI extends BaseRestHandler {

    public FederateRestHandlerI() {
    }

    @Override
    public String getName() {
        return "siren_federate_close_pit";
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.DELETE, "/siren/_pit"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final ClosePitRequest closePitRequest;
        try (XContentParser parser = request.contentOrSourceParamParser()) {
            closePitRequest = ClosePitRequest.parse(parser);
        }
        closePitRequest.getRequestContext().fromRestRequest(request);
        return channel -> client.execute(ClosePitAction.INSTANCE, closePitRequest, new RestToXContentListener<>(channel));
    }
}
