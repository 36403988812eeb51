/*
 * Sends the whole multi-search request straight to the Elasticsearch multi-search action, with no
 * query planning, and maps each returned item to a PlannerItemResponse. No planner state is built,
 * so doExecute and close do nothing. The returned future completes with null after the listener
 * has been answered, on success and failure alike. This lets PlannerJob.run always reach close.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.MultiPlannerResponse.PlannerItemResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.support.ExceptionHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportMultiSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Priority;
import org.elasticsearch.tasks.CancellableTask;

public class MultiSearchJob extends PlannerJob<MultiPlannerRequest, MultiPlannerResponse> {

    /**
     * Parser trees built by PlannerJobBuilder, one per search.
     */
    private final ParserNode[] parserNodes;

    public MultiSearchJob(final MultiPlannerRequest request,
                          final ParserNode[] parserNodes,
                          final RequestTimings jobReport,
                          final CancellableTask task,
                          final ActionListener<MultiPlannerResponse> listener,
                          final ExecutorService executorService,
                          final PlannerServices esContext,
                          final Logger logger) {
        super(request, jobReport, task, listener, executorService, esContext, logger);
        this.parserNodes = parserNodes;
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE, whereas the planner-based jobs report NORMAL.
        return Priority.IMMEDIATE;
    }

    @Override
    protected void doExecute() {

    }

    @Override
    public CompletableFuture<?> executeAsync() {
        ActionListener<MultiPlannerResponse> listener = getListener();
        MultiSearchRequest request = getRequest().getMultiSearchRequest();
        Client client = super.esContext.getClient();

        for (int i = 0; i < parserNodes.length; i++) {
            parserNodes[i].getSearchRequest();
        }

        // This future is completed only with null and never exceptionally, so the close step
        // chained in PlannerJob.run always runs.
        CompletableFuture<?> doRunFuture = new CompletableFuture<>();

        client.execute(TransportMultiSearchAction.TYPE, request, new ActionListener<MultiSearchResponse>() {

            @Override
            public void onResponse(MultiSearchResponse multiSearchResponse) {
                try {
                    // The array is sized by the response count; position i in the response matches
                    // search i in the request.
                    final PlannerItemResponse[] items = new PlannerItemResponse[multiSearchResponse.getResponses().length];
                    for (int i=0; i < multiSearchResponse.getResponses().length; i++) {
                        MultiSearchResponse.Item item = multiSearchResponse.getResponses()[i];
                        if (item.isFailure()) {
                            // A failed search becomes an error item, and the remaining items are
                            // still converted.
                            items[i] = toErrorItem(item.getFailure());
                        } else {
                            final SearchResponse sr = multiSearchResponse.getResponses()[i].getResponse();
                            // Index i selects the matching entry of jobReport for this item.
                            final PlannerResponse pr = PlannerResponseFactory.fromSearchResponse(sr, esContext, jobReport, i);
                            items[i] = new PlannerItemResponse(pr);
                        }
                    }
                    ActionListener.respondAndRelease(listener, new MultiPlannerResponse(items, getRequest().getResponseOptions(), jobReport));
                } catch (Exception e) {
                    listener.onFailure(e);
                } finally {
                    // The finally block completes the future even when the conversion throws.
                    doRunFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    // Transport-level failure of the whole multi-search; no items are produced.
                    listener.onFailure(e);
                } finally {
                    doRunFuture.complete(null);
                }
            }
        });

        return doRunFuture;
    }

    @Override
    public void close() {

    }

    /**
     * Converts the throwable through ExceptionHelper.toException, with PlannerException as the
     * wrapper factory, into a failed item.
     */
    private PlannerItemResponse toErrorItem(Throwable t) {
        Exception e = ExceptionHelper.toException(t,
                (unwrapped) -> new PlannerException("Unexpected Error caught", unwrapped));
        return new PlannerItemResponse(e);
    }

}
