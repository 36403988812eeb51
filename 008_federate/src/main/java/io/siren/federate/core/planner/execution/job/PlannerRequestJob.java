package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.QueryPlannerBase;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskNodeResponse;
import io.siren.federate.core.planner.plan.report.PlannerExplainer;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

/**
 * Runs a single search request: the job is initialised on the nodes, the request is planned into a
 * task tree, the tree is pruned and executed, and the listener gets the search response of the
 * root task, with the explanation of the execution when the request is in debug mode.
 */
public class PlannerRequestJob extends PlannerJob<SinglePlannerRequest, PlannerResponse> {

    public PlannerRequestJob(SinglePlannerRequest request, CancellableTask2 task, ActionListener<PlannerResponse> listener,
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
        final SinglePlannerRequest request = getRequest();
        final ActionListener<PlannerResponse> listener = getListener();
        final ExecutionReport report = new ExecutionReport();

        initializeJob(plannerContext)
                .thenComposeAsync(planner -> searchAndExecute(request.getSearchRequest(), planner, report), executor)
                .whenCompleteAsync((rootResponse, throwable) -> {
                    if (throwable == null) {
                        PlannerResponse response;
                        try {
                            Map<String, Object> metadata = request.getRequestContext().isDebug()
                                    ? PlannerExplainer.explainTask(rootResponse, report) : null;
                            response = new PlannerResponse((SearchResponse) rootResponse.getActionResponse(), metadata);
                        } catch (Exception e) {
                            listener.onFailure(e);
                            return;
                        }
                        ActionListener.respondAndRelease(listener, response);
                    } else {
                        listener.onFailure(toException(throwable));
                    }
                }, executor)
                .whenCompleteAsync((aVoid, t) -> plannerContext.close(), executor);
    }

    /**
     * Plans the search request, registers the resources of its task tree, prunes the tree and runs
     * it. The future holds the response of the root task.
     */
    protected CompletableFuture<TaskNodeResponse> searchAndExecute(SearchRequest searchRequest, QueryPlannerBase planner,
                                                                   ExecutionReport report) {
        final PitExecutionContext.PitRequestState pitRequestState = getRequest().getRequestContext().getPitExecutionContext()
                .map(PitExecutionContext::getRequestState).orElse(PitExecutionContext.PitRequestState.NONE);
        return planSearchRequest(searchRequest, planner, report).thenComposeAsync(taskNode -> {
            registerPitResources(taskNode, pitRequestState);
            return executePlan(planner, taskNode, report).thenComposeAsync(aVoid -> execute(taskNode), executor)
                    .thenComposeAsync(response -> cachePitContext(planner, pitRequestState).thenApply(aVoid -> response), executor);
        }, executor);
    }

    /**
     * After a first point-in-time request, stores its PIT context (the join state) with the locks of the indices
     * of the point in time, that is its own search contexts, where a next page request looks it up.
     */
    private CompletableFuture<Void> cachePitContext(QueryPlannerBase planner, PitExecutionContext.PitRequestState pitRequestState) {
        if (pitRequestState != PitExecutionContext.PitRequestState.FIRST_REQUEST) {
            return CompletableFuture.completedFuture(null);
        }
        final PitExecutionContext pitExecutionContext = planner.getPitContext().get();
        final List<CompletableFuture<SearchLocks>> locks = Arrays.stream(pitExecutionContext.getIndices())
                .map(planner.getJobRunner()::lockIndex).filter(Objects::nonNull).toList();
        return new PitContextCacheManager(esContext, executor).cacheAllContexts(locks, pitExecutionContext);
    }

    private CompletableFuture<TaskNodeResponse> execute(TaskNode taskNode) {
        taskNode.setTask(task);
        taskNode.setLimiter(taskLimiter);
        return taskNode.prepareFuture(executor, esContext, jobResources);
    }

    /**
     * The cause of a failure of the job; a throwable that is not an exception is wrapped.
     */
    static Exception toException(Throwable throwable) {
        Throwable cause = ExceptionUtil.unwrapCompletion(throwable);
        return cause instanceof Exception ? (Exception) cause : new PlannerException("Unexpected Error caught", cause);
    }
}
