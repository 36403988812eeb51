package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.PlannerAction;
import io.siren.federate.core.action.planner.SinglePlannerRequest;

import java.io.IOException;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestCancellableNodeClient;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.rest.action.search.RestSearchAction;

/**
 * Planner search: a search request, in the body and parameters of the search API, whose query may
 * join indices. The planner runs it as a job and answers with the search response.
 */
public class FederateRestHandlerE extends BaseRestHandler {

    private final Predicate<NodeFeature> clusterSupportsFeature;

    public FederateRestHandlerE(Predicate<NodeFeature> clusterSupportsFeature) {
        this.clusterSupportsFeature = clusterSupportsFeature;
    }

    @Override
    public String getName() {
        return "siren_federate_search";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/search"),
                new Route(RestRequest.Method.POST, "/_siren/search"),
                new Route(RestRequest.Method.GET, "/{index}/_siren/search"),
                new Route(RestRequest.Method.POST, "/{index}/_siren/search"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final SearchRequest searchRequest = new SearchRequest();
        final IntConsumer setSize = size -> searchRequest.source().size(size);
        request.withContentOrSourceParamParserOrNull(
                parser -> RestSearchAction.parseSearchRequest(searchRequest, request, parser, clusterSupportsFeature, setSize));
        final SinglePlannerRequest plannerRequest = new SinglePlannerRequest(searchRequest);
        plannerRequest.getRequestContext().fromRestRequest(request);
        return channel -> new RestCancellableNodeClient(client, request.getHttpChannel())
                .execute(PlannerAction.INSTANCE, plannerRequest, new RestRefCountedChunkedToXContentListener<>(channel));
    }

    @Override
    protected java.util.Set<String> responseParams() {
        return RestSearchAction.RESPONSE_PARAMS;
    }
}
