/*
 * Plans and runs each request of a multi-search and answers with one MultiPlannerSearchResponse
 * whose items follow request order. The planner is initialized once and shared. Every request is
 * then planned concurrently, and execution starts only after all planning futures have settled. A
 * failure in one request becomes an error item rather than failing the others. The listener's
 * onResponse is called after all items settle, and the planner is closed after that step.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.search.MultiPlannerSearchRequest;
import io.siren.federate.core.action.search.MultiPlannerSearchResponse;
import io.siren.federate.core.action.search.PlannerSearchResponse;
import io.siren.federate.core.action.search.PlannerTask;
import io.siren.federate.core.planner.BasePlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.parser.ParserNode;
import io.siren.federate.core.planner.dispatch.TaskNode;
import io.siren.federate.core.planner.dispatch.TaskNodeResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

/**
 * Handles a MultiPlannerSearchRequest and answers the listener with a MultiPlannerSearchResponse.
 */
public class SearchPlannerAction
        extends AbstractPlannerAction<MultiPlannerSearchRequest, MultiPlannerSearchResponse> {
    public SearchPlannerAction(MultiPlannerSearchRequest request, PlannerTask task,
            ActionListener<MultiPlannerSearchResponse> listener, ExecutorService executorService,
            OptimizerCacheService optimizerStatsCacheService,
            PlannerContext esContext, Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    /**
     * Parses the requests in order with a throwaway report and stops at the first one that has
     * joins. For example, if the second of three requests has a join, two parses happen and the
     * result is NORMAL. An empty request list gives IMMEDIATE.
     */
    @Override
    public Priority getPriority() {

        // Use NORMAL for joins, IMMEDIATE for others.
        PlannerReport plannerReport = new PlannerReport();
        for (SearchRequest searchRequest : getRequest().getMultiSearchRequest().requests()) {
            ParserNode parserNode = parseRequest(searchRequest, plannerReport);
            if (!parserNode.getJoins().isEmpty()) {
                // JOIN - choose priority normal
                return Priority.NORMAL;
            }
        }

        // Non JOIN - choose priority immediate
        return Priority.IMMEDIATE;
    }

    /**
     * Unwraps one layer of CompletionException, which CompletableFuture adds around failures from
     * dependent stages. Throwables that are not Exceptions are wrapped in a PlannerException so
     * the item can carry them.
     */
    private MultiPlannerSearchResponse.Item buildErrorItem(Throwable t) {
        Throwable th;
        if (t instanceof CompletionException) {
            th = t.getCause();
        } else {
            th = t;
        }
        Exception e = th instanceof Exception ? (Exception) th
                : new PlannerException("Unexpected Error caught", th);
        return new MultiPlannerSearchResponse.Item(e);
    }

    /**
     * Sets up the whole asynchronous workflow and returns without waiting for any of it to finish.
     */
    @Override
    public void run() {
        // Started once. Every per-request planning stage waits on this same future, so if
        // initialization fails, every request fails with that error.
        CompletableFuture<BasePlanner> futureInitializedPlanner = initializePlanner(planner);
        int nbRequests = getRequest().getMultiSearchRequest().requests().size();
        // An unchecked generic array, indexed like the request list so results can be matched back
        // to their requests.
        CompletableFuture<TaskNode>[] futureTaskNodes = new CompletableFuture[nbRequests];
        PlannerReport[] plannerReports = new PlannerReport[nbRequests];
        for (int i = 0; i < nbRequests; i++) {
            // Each request gets its own report, captured by both the planning and the execution
            // lambdas.
            PlannerReport plannerReport = new PlannerReport();
            plannerReports[i] = plannerReport;
            SearchRequest searchRequest = getRequest().getMultiSearchRequest().requests().get(i);
            // Planning for each request starts only after initialization completes, and these
            // futures may run in parallel on the executor.
            futureTaskNodes[i] = futureInitializedPlanner.thenComposeAsync(
                    initializedPlanner -> planSearch(searchRequest, initializedPlanner, plannerReport),
                    executorService);
        }
        // Used only as a barrier. Its result and exception are ignored, because each request's
        // future is inspected on its own below.
        CompletableFuture pruneFuture = CompletableFuture.allOf(futureTaskNodes);
        pruneFuture
                .whenCompleteAsync(
                        (rIgnored, tIgnored) -> {
                            CompletableFuture<MultiPlannerSearchResponse.Item>[] futureItems = new CompletableFuture[nbRequests];
                            for (int index = 0; index < nbRequests; index++) {
                                // Taken when the request's chain is set up, after all planning has
                                // settled. It becomes the response's start time, while the
                                // report's execution start is set separately once execution
                                // actually begins.
                                long startTimestamp = System.currentTimeMillis();
                                PlannerReport plannerReport = plannerReports[index];
                                CompletableFuture<TaskNodeResponse> futureResponse = futureTaskNodes[index].thenComposeAsync(
                                        taskNode -> {
                                            // The limiter passed here is whatever
                                            // setConcurrentTaskLimiter last set, and null if it
                                            // was never called.
                                            taskNode.setGarbageCollector(garbageCollector);
                                            taskNode.setTaskLimiter(concurrentTaskLimiter);
                                            taskNode.setTask(task);
                                            plannerReport.setExecutionStart(System.currentTimeMillis());
                                            return taskNode.execute(executorService, esContext);
                                        },
                                        executorService);
                                CompletableFuture<MultiPlannerSearchResponse.Item> futureReport = futureResponse
                                        .thenApplyAsync(taskNodeResponse -> {
                                            long stopTimestamp = System.currentTimeMillis();
                                            plannerReport.setExecutionEnd(stopTimestamp);
                                            // The action response is cast to SearchResponse. A
                                            // response of any other type fails this stage with a
                                            // ClassCastException, which then becomes an error
                                            // item.
                                            PlannerSearchResponse rsp = new PlannerSearchResponse(
                                                    (SearchResponse) taskNodeResponse
                                                            .getActionResponse(),
                                                    startTimestamp, stopTimestamp,
                                                    taskNodeResponse.status(),
                                                    esContext.getClusterService().localNode());
                                            rsp.setTaskStats(taskNodeResponse.getTaskStats());
                                            // The explain map is built only when the request asks
                                            // for it. An ElasticsearchException from the explainer
                                            // fails this request's item rather than the whole
                                            // response.
                                            if (getRequest().isExplain()) {
                                                PlannerExplainer plannerExplanation = new PlannerExplainer();
                                                rsp.setExplanation(plannerExplanation.explain(taskNodeResponse,
                                                        plannerReport));
                                            }
                                            return new MultiPlannerSearchResponse.Item(rsp);
                                        }, executorService);
                                // Turns a failure at any earlier step into an error item so that
                                // this future always completes normally. If planning failed,
                                // execution start was never set and stays 0.
                                futureItems[index] = futureReport.handleAsync((item, t) -> {
                                    if (futureReport.isCompletedExceptionally()) {
                                        plannerReport
                                                .setExecutionEnd(System.currentTimeMillis());
                                        return buildErrorItem(t);
                                    }
                                    return item;
                                }, executorService);
                            }
                            // Waits for every item, then builds the response in request order.
                            CompletableFuture<Void> futureEndWorkflow = CompletableFuture
                                    .allOf(futureItems)
                                    .whenCompleteAsync(
                                            (aVoid, throwable) -> {
                                                MultiPlannerSearchResponse.Item[] items = new MultiPlannerSearchResponse.Item[nbRequests];
                                                for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                                                    try {
                                                        // The handleAsync step above should already have
                                                        // turned failures into items. The catch still covers
                                                        // a join that throws, so every slot is filled.
                                                        items[itemIndex] = futureItems[itemIndex]
                                                                .join();
                                                    } catch (Throwable t) {
                                                        items[itemIndex] = buildErrorItem(t);
                                                    }

                                                }
                                                MultiPlannerSearchResponse response = new MultiPlannerSearchResponse(
                                                        items);
                                                response.setRequestInfo(getRequest()
                                                        .getRequestInfo());
                                                getListener().onResponse(response);
                                            }, executorService);
                            // Closes the planner after the response step finishes, whether that
                            // step returned normally or threw.
                            futureEndWorkflow.whenCompleteAsync((aVoid, t) -> planner.close(),
                                    executorService);
                        }, executorService);
    }

}
