/*
 * Plans and runs a batch of search requests as one job that shares a single planner. The planner
 * is initialized once, each request is then planned concurrently, and the task trees are pruned
 * one after another in request order. All trees are then executed, and the listener receives a
 * MultiSearchResponse with one item per request, in request order. Any request that failed at any
 * stage becomes an error item instead of failing the whole batch. The planner is closed after the
 * response has been handed to the listener.
 */
package io.siren.federate.core.planner.job;

import io.siren.federate.core.action.search.JobRequest;
import io.siren.federate.core.action.search.MultiSearchRequest;
import io.siren.federate.core.action.search.MultiSearchResponse;
import io.siren.federate.core.action.search.MultiSearchResponse.Item;
import io.siren.federate.core.action.search.SearchJobTask;
import io.siren.federate.core.action.search.TimedSearchResponse;
import io.siren.federate.core.planner.FederatePlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.planner.execution.task.PlanNode;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;
import io.siren.federate.core.planner.query.QueryNode;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

public class MultiSearchJob extends AbstractSearchJob<MultiSearchRequest, MultiSearchResponse> {

    public MultiSearchJob(final MultiSearchRequest request,
                          final SearchJobTask task,
                          final ActionListener<MultiSearchResponse> listener,
                          final ExecutorService executorService,
                          final OptimizerStatsCache optimizerStatsCacheService,
                          final PlannerContext esContext,
                          final Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    /**
     * Returns NORMAL as soon as one parsed request names at least one index; it returns IMMEDIATE
     * when none do, including for an empty batch. For example, requests with no index and then
     * index "a" give NORMAL at the second request. Each request is parsed here with a throwaway
     * report.
     */
    @Override
    public Priority getPriority() {
        final PlannerReport plannerReport = new PlannerReport();
        for (final SearchRequest searchRequest : getRequest().getSearchRequest().requests()) {
            final QueryNode parserNode = parseRequest(searchRequest, plannerReport);
            if (!parserNode.getIndexNames().isEmpty()) {
                return Priority.NORMAL;
            }
        }
        return Priority.IMMEDIATE;
    }

    /**
     * Strips the completion wrapper from the failure. Item only holds an Exception, so a
     * non-Exception Throwable, such as an Error, is wrapped in a PlannerException.
     */
    private Item toErrorItem(final Throwable t) {
        final Throwable error = ExceptionUtil.unwrapCompletion(t);

        return new Item((error instanceof Exception) ? (Exception) error : new PlannerException(
                "Unexpected Error caught",
                error));
    }

    @Override
    public void run() {
        // Started once, and every request's planning is chained on it, so an initialization
        // failure fails every request.
        final CompletableFuture<FederatePlanner> futureInitializedPlanner = initializePlanner(planner);

        final int nbRequests = getRequest().getSearchRequest().requests().size();
        final CompletableFuture<PlanNode>[] futureTaskNodes = new CompletableFuture[nbRequests];
        // Reports are stored by request index so that the pruning, execution and response stages
        // find each request's own report.
        final PlannerReport[] plannerReports = new PlannerReport[nbRequests];

        // logical planning / optimization
        for (int i = 0; i < nbRequests; i++) {
            final PlannerReport plannerReport = new PlannerReport();
            plannerReports[i] = plannerReport;
            final SearchRequest searchRequest =
                    getRequest().getSearchRequest().requests().get(i);
            // Each request starts planning as soon as initialization completes, so planning of
            // different requests can overlap on the executor.
            futureTaskNodes[i] = futureInitializedPlanner
                    .thenComposeAsync(
                            initializedPlanner -> planRequest(searchRequest, initializedPlanner, plannerReport),
                            executor);
        }

        // pruning
        CompletableFuture.allOf(futureTaskNodes).thenComposeAsync(
                aVoid -> {
                    // allOf succeeding means every planning future succeeded, and each of those
                    // required initialization to succeed, so this join returns at once.
                    final FederatePlanner initializedPlanner = futureInitializedPlanner.join();
                    // prune the requests one after the other, each step chained on the previous one
                    CompletableFuture<PlanNode> prunedItem = new CompletableFuture<>();
                    // An already completed seed lets the first pruning step start immediately,
                    // while each later step waits for the previous one.
                    prunedItem.complete(null);
                    for (int i = 0; i < nbRequests; i++) {
                        final int reqi = i;
                        final PlannerReport plannerReport = plannerReports[i];
                        // All planning futures are complete here, so this join does not wait.
                        final PlanNode taskNode = futureTaskNodes[i].join();
                        prunedItem = prunedItem
                                .thenComposeAsync(
                                        aVoid2 -> {
                                            // The slot is replaced when this step runs, so on
                                            // success the scheduling stage below waits on each
                                            // request's pruning future instead of its planning
                                            // future.
                                            futureTaskNodes[reqi] = prepareTask(initializedPlanner, taskNode, plannerReport);
                                            return futureTaskNodes[reqi];
                                        },
                                        executor);
                    }
                    return prunedItem;

                },
                executor).whenCompleteAsync((r, t) -> {
                    // schedule
                    final CompletableFuture<MultiSearchResponse.Item>[] futureItems = new CompletableFuture[nbRequests];
                    // This stage runs whether planning and pruning succeeded or failed; failures
                    // reach each request through its own futureTaskNodes slot and become error
                    // items.
                    for (int i = 0; i < nbRequests; i++) {
                        // Taken when execution is scheduled, not when it starts, so the timed
                        // response's start includes any wait before execute.
                        final long startTimestamp = System.currentTimeMillis();
                        final PlannerReport plannerReport = plannerReports[i];
                        final CompletableFuture<TaskNodeResponse> futureResponse = futureTaskNodes[i].thenComposeAsync(
                                taskNode -> {
                                    // The event logger, task limiter and task are attached to the
                                    // node before execute, and the execution start is marked just
                                    // before the call.
                                    taskNode.setEventLogger(eventLogger);
                                    taskNode.setTaskLimiter(taskLimiter);
                                    taskNode.setTask(task);
                                    plannerReport.markExecutionStart(System.currentTimeMillis());
                                    return taskNode.execute(executor, esContext);
                                },
                                executor);


                        // building the response
                        final CompletableFuture<MultiSearchResponse.Item> futureReport = futureResponse.thenApplyAsync( (taskNodeResponse) -> {
                            final long stopTimestamp = System.currentTimeMillis();
                            plannerReport.markExecutionEnd(stopTimestamp);
                            final TimedSearchResponse rsp = new TimedSearchResponse(
                                    (SearchResponse) taskNodeResponse.getSearchResponse(),
                                    startTimestamp,
                                    stopTimestamp,
                                    taskNodeResponse.status(),
                                    esContext.getClusterService().localNode());
                            // An explain request gets the full plan explanation; a truncated
                            // non-explain response gets only the search hint.
                            final boolean isTruncated = taskNodeResponse.isTruncated();
                            rsp.setTruncated(isTruncated);

                            if (((JobRequest) getRequest()).getSearchRequest().isExplain()) {
                                final QueryPlanExplainer plannerExplanation = new QueryPlanExplainer();
                                rsp.setPlanExplanation(plannerExplanation.explain(taskNodeResponse, plannerReport));
                            } else if (isTruncated) {
                                rsp.setSearchHint(taskNodeResponse.getSearchHint());
                            }
                            return new Item(rsp);
                        }, executor);
                        // Any failure in planning, pruning, execution or response building ends up
                        // here. The execution end is marked and the failure becomes an error item,
                        // so this future completes normally whenever this handler does not throw.
                        futureItems[i] = futureReport.handleAsync(
                                (item, t2) -> {
                                    if (futureReport.isCompletedExceptionally()) {
                                        plannerReport.markExecutionEnd(System.currentTimeMillis());
                                        return toErrorItem(t2);
                                    }
                                    return item;
                                },
                                executor);
                    }
                    // waiting all searches to end before sending response
                    final CompletableFuture<Void> futureEndWorkflow = CompletableFuture
                            .allOf(futureItems)
                            .whenCompleteAsync(
                                    (aVoid, throwable) -> {
                                        // join throws here only if the handler above itself threw.
                                        // The catch still yields an error item, so the response
                                        // always has nbRequests entries.
                                        final Item[] items = new Item[nbRequests];
                                        for (int i = 0; i < items.length; i++) {
                                            try {
                                                items[i] = futureItems[i].join();
                                            } catch (final Throwable t2) {
                                                items[i] = toErrorItem(t2);
                                            }
                                        }
                                        final MultiSearchResponse response = new MultiSearchResponse(items);
                                        // The response carries the batch request's id.
                                        response.setRequestId(getRequest().getRequestId());
                                        getListener().onResponse(response);
                                    },
                                    executor);

                    // Closes the shared planner after the response stage finishes, whether or not
                    // that stage threw.
                    futureEndWorkflow.whenCompleteAsync(
                            (r2, t2) -> {
                                planner.close();
                            },
                            executor);

                },
                executor);
    }
}
