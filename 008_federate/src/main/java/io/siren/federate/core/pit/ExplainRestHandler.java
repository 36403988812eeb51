/*
 * Answers the explain routes. It builds an empty search request and wraps it in an explain
 * request, then fills the request context from the REST call. The body is parsed into the search
 * request through the shared rewrite step. The explain request then goes to the planner action
 * group, and its response is rendered as XContent on the channel.
 */
package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.ExplainRequest;
import io.siren.federate.core.action.planner.PlannerActionGroup;

import java.io.IOException;
import java.util.List;
import java.util.function.IntConsumer;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestToXContentListener;
import org.elasticsearch.rest.action.search.RestSearchAction;

/**
 * Explains the plan of a search request, given as to the search API, without running it.
 */
public class ExplainRestHandler extends BaseRestHandler {

    public ExplainRestHandler() {
    }

    @Override
    public String getName() {
        return "siren_federate_explain";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/explain"),
                new Route(RestRequest.Method.POST, "/_siren/explain"),
                new Route(RestRequest.Method.GET, "/{index}/_siren/explain"),
                new Route(RestRequest.Method.POST, "/{index}/_siren/explain"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final SearchRequest searchRequest = new SearchRequest();
        final ExplainRequest explainRequest = new ExplainRequest(searchRequest);
        explainRequest.getRequestContext().fromRestRequest(request);
        // parseSearchRequest hands a requested hit count to this consumer, which writes it onto
        // the source the parser has built.
        final IntConsumer setSize = size -> searchRequest.source().size(size);
        PlannerSearchRestHandler.withRewrittenBody(request, explainRequest.getRequestContext(),
                parser -> RestSearchAction.parseSearchRequest(searchRequest, request, parser, f -> true, setSize));
        // Parsing has already happened in prepareRequest, so a malformed body fails before this
        // consumer runs; the consumer only executes the action.
        return channel -> client.execute(PlannerActionGroup.INSTANCE, explainRequest, new RestToXContentListener<>(channel));
    }
}
