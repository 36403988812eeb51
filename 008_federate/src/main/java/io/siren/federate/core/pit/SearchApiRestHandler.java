/*
 * Handles the _siren/_search routes the way the Elasticsearch search API handles its own. It
 * builds a search request inside a single planner request and fills the request context from the
 * REST call. The body is rewritten and parsed, and the planner action runs through a client that
 * is cancelled when the HTTP channel closes. It differs from the planner search handler mainly in
 * its routes and in giving the usage holder to the parser.
 */
package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.PlannerAction;
import io.siren.federate.core.action.planner.SinglePlannerRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestCancellableNodeClient;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.rest.action.search.RestSearchAction;
import org.elasticsearch.usage.SearchUsageHolder;

/**
 * Federate search: the search API of Elasticsearch, on the planner. It parses the request as the
 * search API does, counting the search features it uses in the node's search usage, and runs it as
 * a planner search.
 */
public class SearchApiRestHandler extends BaseRestHandler {

    /**
     * Handed to parseSearchRequest, which adds to it the counts of each parsed request.
     */
    private final SearchUsageHolder searchUsageHolder;
    private final Predicate<NodeFeature> clusterSupportsFeature;

    public SearchApiRestHandler(Settings settings, SearchUsageHolder searchUsageHolder, Predicate<NodeFeature> clusterSupportsFeature) {
        this.searchUsageHolder = searchUsageHolder;
        this.clusterSupportsFeature = clusterSupportsFeature;
    }

    @Override
    public String getName() {
        return "siren_federate_search_api";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/_search"),
                new Route(RestRequest.Method.POST, "/_siren/_search"),
                new Route(RestRequest.Method.GET, "/{index}/_siren/_search"),
                new Route(RestRequest.Method.POST, "/{index}/_siren/_search"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final SearchRequest searchRequest = new SearchRequest();
        final SinglePlannerRequest plannerRequest = new SinglePlannerRequest(searchRequest);
        plannerRequest.getRequestContext().fromRestRequest(request);
        // parseSearchRequest hands a requested hit count to this consumer, which writes it onto
        // the parsed source.
        final IntConsumer setSize = size -> searchRequest.source().size(size);
        // Before parsing, withRewrittenBody replaces an encoded point-in-time id with the
        // Elasticsearch id and stores the point-in-time state in the context. Without a body, the
        // parser is null.
        PlannerSearchRestHandler.withRewrittenBody(request, plannerRequest.getRequestContext(), parser -> RestSearchAction.parseSearchRequest(
                searchRequest, request, parser, clusterSupportsFeature, setSize, searchUsageHolder));
        // Execution waits for the channel consumer, so parse errors surface from prepareRequest
        // before any job starts.
        return channel -> new RestCancellableNodeClient(client, request.getHttpChannel())
                .execute(PlannerAction.INSTANCE, plannerRequest, new RestRefCountedChunkedToXContentListener<>(channel));
    }

    @Override
    protected Set<String> responseParams() {
        return RestSearchAction.RESPONSE_PARAMS;
    }
}
