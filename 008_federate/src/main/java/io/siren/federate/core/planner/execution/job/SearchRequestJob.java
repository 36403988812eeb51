/*
 * Runs a multi search through the planner. After one job initialisation, each search gets its own
 * ExecutionReport and a future that plans it, executes its plan, runs its task tree and ends in an
 * item, whether it succeeded or failed. The futures are kept in an array in request order, so once
 * all are done the items are read back in that order and sent together. Only a failure of the
 * initialisation or of gathering the items fails the whole response, and the planner context is
 * closed after the listener is called.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;
import io.siren.federate.core.planner.plan.report.PlannerExplainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

/**
 * Runs the searches of a multi search request. The job is initialised once, then each search is
 * planned and executed on its own: a failing search gives a failure item and leaves the others
 * running. The listener gets one item a search, in the order of the requests.
 */
public class SearchRequestJob extends PlannerJob<MultiPlannerRequest, MultiPlannerResponse> {

    public SearchRequestJob(MultiPlannerRequest request, CancellableTask2 task, ActionListener<MultiPlannerResponse> listener,
                            ExecutorService executorService, OptimizerCacheService optimizerStatsCacheService,
                            PlannerContext esContext, Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    protected void doRun() {
        final MultiPlannerRequest request = getRequest();
        final List<SearchRequest> searchRequests = request.getMultiSearchRequest().requests();
        // The search list, request id and debug flag are read before the asynchronous chain starts
        // and are captured by its stages.
        final long requestId = request.getRequestId();
        final boolean debug = request.getRequestContext().isDebug();

        initializeJob(plannerContext).thenComposeAsync(planner -> {
            @SuppressWarnings("unchecked")
            final CompletableFuture<MultiPlannerResponse.Item>[] items = new CompletableFuture[searchRequests.size()];
            for (int i = 0; i < items.length; i++) {
                // A fresh report for each search keeps the timings of one search out of another's
                // debug explanation.
                final ExecutionReport report = new ExecutionReport();
                final SearchRequest searchRequest = searchRequests.get(i);
                items[i] = planSearchRequest(searchRequest, planner, report)
                        .thenComposeAsync(taskNode -> {
                            // Each search is registered with the NONE PIT state, and unlike in the
                            // single request job no PIT context is cached afterwards.
                            registerPitResources(taskNode, PitExecutionContext.PitRequestState.NONE);
                            return executePlan(planner, taskNode, report).thenComposeAsync(aVoid -> {
                                // The job's task and limiter are set on the root before
                                // prepareFuture starts it.
                                taskNode.setTask(task);
                                taskNode.setLimiter(taskLimiter);
                                return taskNode.prepareFuture(executor, esContext, jobResources);
                            }, executor);
                        }, executor)
                        .handleAsync((rootResponse, throwable) -> toItem(rootResponse, throwable, report, debug, requestId), executor);
            }
            return CompletableFuture.allOf(items).thenApply(aVoid -> {
                MultiPlannerResponse.Item[] responses = new MultiPlannerResponse.Item[items.length];
                for (int i = 0; i < items.length; i++) {
                    // join does not block here, because allOf has already completed every future.
                    responses[i] = items[i].join();
                }
                return responses;
            });
        }, executor).whenCompleteAsync((responses, throwable) -> {
            if (throwable == null) {
                ActionListener.respondAndRelease(getListener(), new MultiPlannerResponse(responses, requestId));
            } else {
                // Reached only when the initialisation or the combining step fails; failures of
                // single searches have already become items.
                getListener().onFailure(PlannerRequestJob.toException(throwable));
            }
        }, executor).whenCompleteAsync((aVoid, t) -> plannerContext.close(), executor);
    }

    private static MultiPlannerResponse.Item toItem(TaskNodeResponse rootResponse, Throwable throwable, ExecutionReport report,
                                                    boolean debug, long requestId) {
        // For example, with three searches where the second fails to plan, the items are a
        // response, a failure and a response, each carrying the same request id.
        if (throwable != null) {
            return new MultiPlannerResponse.Item(PlannerRequestJob.toException(throwable), requestId);
        }
        try {
            Map<String, Object> metadata = debug ? PlannerExplainer.explainTask(rootResponse, report) : null;
            // The root's action response is cast to SearchResponse; a failing cast or debug
            // explanation is caught below and turned into a failure item.
            return new MultiPlannerResponse.Item(new PlannerResponse((SearchResponse) rootResponse.getActionResponse(), metadata), requestId);
        } catch (Exception e) {
            return new MultiPlannerResponse.Item(e, requestId);
        }
    }
}
