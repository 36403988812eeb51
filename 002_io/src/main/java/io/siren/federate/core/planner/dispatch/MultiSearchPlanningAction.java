/*
 * Plans and runs each search of a multi-search request with one shared planner and returns one
 * item per search in request order. The planner is initialized once, then each search is planned
 * in its own stage with its own PlannerReport. Pruning waits for every plan and runs over them one
 * after another; afterwards each tree is submitted, and its result or failure becomes an item.
 * Failures reach the listener as error items rather than through onFailure. The planner is closed
 * after the listener has been called.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.action.search.ExcludedIndicesRequest;
import io.siren.federate.core.action.search.ExplainResponse;
import io.siren.federate.core.action.search.CancellationToken;
import io.siren.federate.core.action.search.MultiResponse;
import io.siren.federate.core.planner.AbstractSirenPlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.task.TaskNode;
import io.siren.federate.core.planner.task.TaskNodeResponse;
import io.siren.federate.core.planner.plan.PlanNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;
import io.siren.federate.core.planner.PlannerException;

public class MultiSearchPlanningAction extends AbstractPlanningAction<
        ExcludedIndicesRequest,
        MultiResponse
> {

    public MultiSearchPlanningAction(
            ExcludedIndicesRequest request,
            CancellationToken cancellationToken, ActionListener<MultiResponse> listener,
            ExecutorService executorService, CacheService cacheService,
            PlannerContext plannerContext, Logger logger
    ) {
        super(request, cancellationToken, listener, executorService, cacheService, plannerContext, logger);
    }

    /**
     * Parses every search with a throwaway report; the first parse tree with children yields
     * NORMAL. IMMEDIATE is returned only when no tree has children, which includes an empty
     * request list.
     */
    @Override
    public Priority getPriority() {
        final PlannerReport plannerReport = new PlannerReport();
        for (SearchRequest searchRequest: getRequest().getMultiSearchRequest().requests()) {
            PlanNode parserNode = parseRequest(searchRequest, plannerReport);
            if (!parserNode.getChildren().isEmpty()) {
                return Priority.NORMAL;
            }
        }
        return Priority.IMMEDIATE;
    }

    @Override
    public void run() {
        // Started once; every per-search planning stage below chains on this single future.
        CompletableFuture<AbstractSirenPlanner> futureInitializedPlanner = initializePlanner(planner);

        @SuppressWarnings("unchecked")
        CompletableFuture<TaskNode>[] futureTaskNodes = new CompletableFuture[getRequest().getMultiSearchRequest().requests().size()];
        // The arrays below are indexed by position in the request list, so item i always matches
        // search i.
        int nbRequests = getRequest().getMultiSearchRequest().requests().size();
        PlannerReport[] plannerReports = new PlannerReport[nbRequests];
        for (int i=0; i<nbRequests; i++) {
            PlannerReport plannerReport = new PlannerReport();
            plannerReports[i] = plannerReport;
            SearchRequest searchRequest = getRequest().getMultiSearchRequest().requests().get(i);
            // Captures this iteration's search and report, so each stage writes only its own
            // report.
            futureTaskNodes[i] = futureInitializedPlanner.thenApplyAsync(initializedPlanner ->
                            planRequest(searchRequest, initializedPlanner, plannerReport),
                    executorService
            );
        }

        // If any planning stage fails, allOf completes exceptionally and this pruning step is
        // skipped for every tree.
        CompletableFuture<?> pruneFuture = CompletableFuture
                .allOf(futureTaskNodes)
                .thenAcceptAsync(aVoid -> {
                    // The join cannot block, because every plan completing implies that
                    // initialization completed.
                    AbstractSirenPlanner initializedPlanner = futureInitializedPlanner.join();
                    for (int index = 0; index < nbRequests; index++) {
                        PlannerReport plannerReport = plannerReports[index];
                        pruneDag(initializedPlanner, futureTaskNodes[index].join(), plannerReport);
                    }
                }, executorService);

        // Runs whether pruning succeeded or failed; both arguments are ignored, and failed plans
        // surface later through their own futures.
        pruneFuture.whenCompleteAsync((rIgnored, tIgnored) -> {
            @SuppressWarnings("unchecked")
            CompletableFuture<MultiResponse.MultiResponseItem>[] futureItems = new CompletableFuture[
                    getRequest().getMultiSearchRequest().requests().size()
                    ];
            for (int index = 0; index < nbRequests; index++) {
                // Taken after planning and pruning have finished, so the item's time span starts
                // at execution setup.
                final long startTimestamp = System.currentTimeMillis();
                final PlannerReport plannerReport = plannerReports[index];
                final CompletableFuture<TaskNodeResponse> futureResponse = futureTaskNodes[index].thenComposeAsync(taskNode -> {
                    // The tree is given the garbage collector, limiter and cancellation token
                    // before submit; the limiter may still be null.
                    taskNode.setGarbageCollector(garbageCollector);
                    taskNode.setLimiter(concurrentTaskLimiter);
                    taskNode.setCancellable(cancellationToken);
                    // Stamped inside the stage, just before submit, so the report's execution
                    // interval excludes queueing before this point.
                    plannerReport.setExecutionStart(System.currentTimeMillis());
                    return taskNode.submit(executorService, plannerContext);
                }, executorService);
                final CompletableFuture<MultiResponse.MultiResponseItem> futureReport = futureResponse.thenApplyAsync(taskNodeResponse -> {
                    long stopTimestamp = System.currentTimeMillis();
                    plannerReport.setExecutionEnd(stopTimestamp);
                    ExplainResponse rsp = new ExplainResponse(
                            (SearchResponse) taskNodeResponse.getActionResponse(),
                            startTimestamp,
                            stopTimestamp,
                            taskNodeResponse.status(),
                            plannerContext.getClusterService().localNode()
                    );
                    rsp.setFailuresInTree(taskNodeResponse.hasFailuresInTree());
                    // The planner explanation is built only when the request context asks for
                    // explain.
                    if (getRequest().getContext().isExplain()) {
                        PlanExplainer plannerExplanation = new PlanExplainer();
                        rsp.setPlannerExplanation(plannerExplanation.explain(taskNodeResponse, plannerReport));
                    }

                    return new MultiResponse.MultiResponseItem(rsp);
                }, executorService);

                // Turns a failure into an error item, so one failed search cannot fail the allOf
                // below. A CompletionException is unwrapped to its cause, and an Error is wrapped
                // in PlannerException.
                futureItems[index] = futureReport.handleAsync((item, t) -> {
                    if (futureReport.isCompletedExceptionally()) {
                        t = t instanceof CompletionException ? t.getCause() : t;
                        final Exception e = t instanceof Exception ? (Exception) t
                                : new PlannerException("Unexpected Error caught", t);
                        return new MultiResponse.MultiResponseItem(e);
                    }
                    return item;
                }, executorService);
            }
            // Every item future recovers through handleAsync, so these joins return items and do
            // not throw.
            final CompletableFuture<Void> futureEndWorkflow = CompletableFuture
                    .allOf(futureItems)
                    .whenCompleteAsync((aVoid, throwable) -> {
                        MultiResponse.MultiResponseItem[] items = new MultiResponse.MultiResponseItem[
                                getRequest().getMultiSearchRequest().requests().size()
                                ];
                        for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                            items[itemIndex] = futureItems[itemIndex].join();
                        }
                        MultiResponse response = new MultiResponse(items);
                        response.setExcludedIndices(getRequest().getExcludedIndices());
                        getListener().onResponse(response);
                    }, executorService);
            // Attached to the end of the workflow, so the planner is closed once the listener has
            // been called, whether that stage completed normally or not.
            futureEndWorkflow.whenCompleteAsync((aVoid, t) -> planner.close(), executorService);
        }, executorService);
    }
}
