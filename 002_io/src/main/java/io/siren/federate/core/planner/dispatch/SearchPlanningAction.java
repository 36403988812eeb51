/*
 * Plans and runs a single federated search and sends one ExplainResponse to the listener. After
 * planner initialization, one stage plans and prunes the tree and attaches the garbage collector,
 * limiter and cancellation token. The next stage submits the tree, and the last builds the
 * response, with a planner explanation when explain is requested. A failure at any stage goes to
 * onFailure, and the planner is closed once the chain ends either way.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.action.search.CancellationToken;
import io.siren.federate.core.action.search.ExplainResponse;
import io.siren.federate.core.action.search.FederatedRequest;
import io.siren.federate.core.planner.AbstractSirenPlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.task.TaskNode;
import io.siren.federate.core.planner.task.TaskNodeResponse;
import io.siren.federate.core.planner.plan.PlanNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

public class SearchPlanningAction extends AbstractPlanningAction<
        FederatedRequest,
        ExplainResponse
> {

    public SearchPlanningAction(
            FederatedRequest request,
            CancellationToken cancellationToken, ActionListener<ExplainResponse> listener,
            ExecutorService executorService, CacheService cacheService,
            PlannerContext plannerContext, Logger logger
    ) {
        super(request, cancellationToken, listener, executorService, cacheService, plannerContext, logger);
    }

    @Override
    public Priority getPriority() {
        // Parses the search only to inspect its shape; the report is thrown away. A tree without
        // children yields IMMEDIATE, and any other tree yields NORMAL.
        PlanNode parserNode = parseRequest(getRequest().getSearchRequest(), new PlannerReport());
        if (parserNode.getChildren().isEmpty()) {
            return Priority.IMMEDIATE;
        }
        return Priority.NORMAL;
    }

    @Override
    public void run() {

        FederatedRequest request = getRequest();
        ActionListener<ExplainResponse> listener = getListener();

        final PlannerReport plannerReport = new PlannerReport();

        // Taken before planner initialization, so the response's time span covers initialization,
        // planning and execution.
        final long startTimestamp = System.currentTimeMillis();

        CompletableFuture<AbstractSirenPlanner> futureInitializedPlanner = initializePlanner(planner);

        // Planning and pruning share one stage, which runs only once initialization has succeeded;
        // an initialization failure skips it and propagates.
        CompletableFuture<TaskNode> futureActionNode = futureInitializedPlanner.thenApplyAsync(
                initializedPlanner -> {
                    TaskNode taskNode = planRequest(request.getSearchRequest(), initializedPlanner, plannerReport);
                    pruneDag(initializedPlanner, taskNode, plannerReport);
                    taskNode.setGarbageCollector(garbageCollector);
                    taskNode.setLimiter(this.concurrentTaskLimiter);
                    taskNode.setCancellable(this.cancellationToken);
                    return taskNode;
                },
                executorService
        );

        // thenCompose flattens the future returned by submit, so the next stage receives the
        // tree's response directly.
        CompletableFuture<TaskNodeResponse> futureResponse = futureActionNode.thenComposeAsync(
                actionNode -> {
                    plannerReport.setExecutionStart(System.currentTimeMillis());
                    return actionNode.submit(executorService, plannerContext);
                }, executorService
        );
        CompletableFuture<Void> futureReport = futureResponse.thenAcceptAsync(actionNodeResponse -> {
            long stopTimestamp = System.currentTimeMillis();
            plannerReport.setExecutionEnd(stopTimestamp);
            ExplainResponse rsp = new ExplainResponse(
                    (SearchResponse) actionNodeResponse.getActionResponse(),
                    startTimestamp,
                    stopTimestamp,
                    actionNodeResponse.status(),
                    plannerContext.getClusterService().localNode()
            );
            rsp.setFailuresInTree(actionNodeResponse.hasFailuresInTree());
            // The planner explanation is built only when the request context asks for explain.
            if (request.getContext().isExplain()) {
                PlanExplainer plannerExplanation = new PlanExplainer();
                rsp.setPlannerExplanation(plannerExplanation.explain(actionNodeResponse, plannerReport));
            }
            listener.onResponse(rsp);
        }, executorService);

        // Failures from any earlier stage propagate to futureReport and end here. A
        // CompletionException is unwrapped to its cause, and an Error is wrapped in
        // PlannerException before it reaches onFailure.
        futureReport.whenCompleteAsync((aVoid, t) -> {
            if (futureReport.isCompletedExceptionally()) {
                t = t instanceof CompletionException ? t.getCause() : t;
                final Exception e = t instanceof Exception ? (Exception) t
                        : new PlannerException("Unexpected Error caught", t);

                listener.onFailure(e);
            }
        }, executorService);

        // A separate callback, so the planner is closed on success and on failure; both callbacks
        // run async, so their relative order is not fixed.
        futureReport.whenCompleteAsync((aVoid, t) -> planner.close(), executorService);
    }
}
