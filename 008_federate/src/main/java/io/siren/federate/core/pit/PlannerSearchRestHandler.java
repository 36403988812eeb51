package io.siren.federate.core.pit;

import io.siren.federate.core.action.planner.PlannerAction;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.pit.PitIdCodec;

import java.io.IOException;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.CheckedConsumer;
import org.elasticsearch.core.Tuple;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestCancellableNodeClient;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.rest.action.search.RestSearchAction;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentType;

/**
 * Planner search: a search request, in the body and parameters of the search API, whose query may
 * join indices. The planner runs it as a job and answers with the search response.
 */
public class PlannerSearchRestHandler extends BaseRestHandler {

    private final Predicate<NodeFeature> clusterSupportsFeature;

    public PlannerSearchRestHandler(Predicate<NodeFeature> clusterSupportsFeature) {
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
        final SinglePlannerRequest plannerRequest = new SinglePlannerRequest(searchRequest);
        plannerRequest.getRequestContext().fromRestRequest(request);
        final IntConsumer setSize = size -> searchRequest.source().size(size);
        withRewrittenBody(request, plannerRequest.getRequestContext(),
                parser -> RestSearchAction.parseSearchRequest(searchRequest, request, parser, clusterSupportsFeature, setSize));
        return channel -> new RestCancellableNodeClient(client, request.getHttpChannel())
                .execute(PlannerAction.INSTANCE, plannerRequest, new RestRefCountedChunkedToXContentListener<>(channel));
    }

    /**
     * Hands the parser of the body (null without one) to the consumer, after PitRequestRewriter has
     * moved the project clauses of the join requests to their ext section and, when the body searches
     * a point in time (pit.id), put the Elasticsearch id held in that encoded id in its place and set
     * the point-in-time state of the request: first request, or next page when it has a search_after.
     */
    static void withRewrittenBody(RestRequest request, RequestContext requestContext,
                                  CheckedConsumer<XContentParser, IOException> consumer) throws IOException {
        if (request.hasContentOrSourceParam() == false) {
            consumer.accept(null);
            return;
        }
        final Tuple<XContentType, BytesReference> body = request.contentOrSourceParam();
        if (body.v1().canonical() != XContentType.JSON) {
            request.withContentOrSourceParamParserOrNull(consumer);
            return;
        }
        final String[] pitId = new String[1];
        final BytesReference rewritten = PitRequestRewriter.rewriteBytes(body.v2(), id -> pitId[0] = PitIdCodec.parsePitId(id).pitId(), state -> {
            if (state != PitExecutionContext.PitRequestState.NONE) {
                requestContext.setPitExecutionContext(new PitExecutionContext(pitId[0], state));
            }
        });
        try (XContentParser parser = XContentType.JSON.xContent().createParser(request.contentParserConfig(), rewritten.streamInput())) {
            consumer.accept(parser);
        }
    }

    @Override
    protected java.util.Set<String> responseParams() {
        return RestSearchAction.RESPONSE_PARAMS;
    }
}
