/*
 * Parses a multi search body into a MultiSearchRequest. Each search gets the request's indices
 * options, and its source is parsed against the node features the cluster supports. The result is
 * wrapped in a multi planner request carrying the REST context and run by the planner multi search
 * action. It runs through a client that is cancelled with the HTTP channel, and the response is
 * streamed as chunked XContent.
 */
package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.PlannerMultiSearchAction;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestCancellableNodeClient;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.rest.action.search.RestMultiSearchAction;
import org.elasticsearch.rest.action.search.RestSearchAction;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Planner multi search: the searches of a multi search request body, each of which may join
 * indices, run in one planner job.
 */
public class PlannerMultiSearchRestHandler extends BaseRestHandler {

    /**
     * Tells source parsing which node features the cluster supports, so each search body is
     * checked against the current cluster.
     */
    private final Predicate<NodeFeature> clusterSupportsFeature;

    public PlannerMultiSearchRestHandler(Predicate<NodeFeature> clusterSupportsFeature) {
        this.clusterSupportsFeature = clusterSupportsFeature;
    }

    @Override
    public String getName() {
        return "siren_federate_msearch";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/msearch"),
                new Route(RestRequest.Method.POST, "/_siren/msearch"),
                new Route(RestRequest.Method.GET, "/{index}/_siren/msearch"),
                new Route(RestRequest.Method.POST, "/{index}/_siren/msearch"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        final MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        // Indices options from the URL parameters replace the defaults. They are set before the
        // body is parsed because parseMultiLineRequest takes them as the starting options for
        // every search.
        multiSearchRequest.indicesOptions(IndicesOptions.fromRequest(request, multiSearchRequest.indicesOptions()));
        // The limit is set only when the parameter is present, so the 0 fallback is never applied
        // and the request otherwise keeps its own default.
        if (request.hasParam("max_concurrent_searches")) {
            multiSearchRequest.maxConcurrentSearchRequests(request.paramAsInt("max_concurrent_searches", 0));
        }
        RestMultiSearchAction.parseMultiLineRequest(request, multiSearchRequest.indicesOptions(), true, (searchRequest, parser) -> {
            // The consumer runs once per search of the body. It parses the body into a new source
            // and appends the search, so searches keep the order they have in the body.
            searchRequest.source(new SearchSourceBuilder().parseXContent(parser, false, clusterSupportsFeature));
            multiSearchRequest.add(searchRequest);
        });
        final MultiPlannerRequest plannerRequest = new MultiPlannerRequest(multiSearchRequest);
        plannerRequest.getRequestContext().fromRestRequest(request);
        // RestCancellableNodeClient ties the job to the HTTP channel, so closing the connection
        // cancels the running job.
        return channel -> new RestCancellableNodeClient(client, request.getHttpChannel())
                .execute(PlannerMultiSearchAction.INSTANCE, plannerRequest, new RestRefCountedChunkedToXContentListener<>(channel));
    }

    @Override
    protected Set<String> responseParams() {
        // Accepts the same response parameters as the search API, so BaseRestHandler does not
        // reject them as unconsumed.
        return RestSearchAction.RESPONSE_PARAMS;
    }
}
