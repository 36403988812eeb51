/*
 * Sends one search request to the Elasticsearch search action, with no query planning, and returns
 * the result as a PlannerResponse. The request comes from the parser node. The returned future
 * completes with null once the listener has been answered, on success and failure alike, so the
 * close step in PlannerJob.run always follows. doExecute and close are empty because no planner
 * state exists.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.report.RequestTimings;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Priority;
import org.elasticsearch.tasks.CancellableTask;

public class SearchJob extends PlannerJob<SinglePlannerRequest, PlannerResponse> {

    private final ParserNode parserNode;

    public SearchJob(final SinglePlannerRequest request,
                     final ParserNode parserNode,
                     final RequestTimings jobReport,
                     final CancellableTask task,
                     final ActionListener<PlannerResponse> listener,
                     final ExecutorService executorService,
                     final PlannerServices esContext,
                     final Logger logger) {
        super(request, jobReport, task, listener, executorService, esContext, logger);
        this.parserNode = parserNode;
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE, whereas SingleRequestPlannerJob reports NORMAL.
        return Priority.IMMEDIATE;
    }

    @Override
    protected void doExecute() {

    }

    @Override
    public CompletableFuture<?> executeAsync() {
        ActionListener<PlannerResponse> listener = getListener();
        Client client = super.esContext.getClient();

        SearchRequest searchRequest = parserNode.getSearchRequest();
        // Elasticsearch does not accept explicit indices together with a point in time, so the
        // indices are cleared and the point in time decides the target. This step assumes the
        // request has a source.
        if (searchRequest.source().pointInTimeBuilder() != null) {
            searchRequest.indices(new String[0]);
        }

        // Completed only with null, never exceptionally.
        CompletableFuture<?> doRunFuture = new CompletableFuture<>();

        client.execute(TransportSearchAction.TYPE, searchRequest, new ActionListener<SearchResponse>() {

            @Override
            public void onResponse(SearchResponse sr) {
                try {

                    // Index 0 is the only timing slot of a single request.
                    ActionListener.respondAndRelease(listener, PlannerResponseFactory.fromSearchResponse(sr, esContext, jobReport, 0));
                } catch (Exception e) {
                    // If building the response or responding throws, the listener receives the
                    // failure instead.
                    listener.onFailure(e);
                } finally {
                    // The finally block ensures the job's future completes even when the
                    // conversion throws.
                    doRunFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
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

}
