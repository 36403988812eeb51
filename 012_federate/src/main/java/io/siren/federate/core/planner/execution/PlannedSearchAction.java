/*
 * Runs one planned search as a chain of asynchronous steps on the executor service. It initializes
 * the planner, resolves the request's schemas into a task tree, attaches the listener, concurrency
 * limiter and task to the root, executes the tree, and hands a PlannedSearchResponse to the
 * listener. A failure at any step skips the later steps and reaches the listener once through
 * onFailure, and the planner is closed when the chain ends either way.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.search.PlannedSearchRequest;
import io.siren.federate.core.action.search.PlannedSearchResponse;
import io.siren.federate.core.action.search.PlannedSearchTask;
import io.siren.federate.core.planner.BasePlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.dispatch.TaskNode;
import io.siren.federate.core.planner.dispatch.TaskNodeResponse;
import io.siren.federate.core.planner.parser.ParserNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

public class PlannedSearchAction extends AbstractPlannerAction<PlannedSearchRequest, PlannedSearchResponse> {

  public PlannedSearchAction(final PlannedSearchRequest request,
                             final PlannedSearchTask task,
                             final ActionListener<PlannedSearchResponse> listener,
                             final ExecutorService executorService,
                             final OptimizerCacheService optimizerStatsCacheService,
                             final PlannerContext esContext,
                             final Logger logger) {
    super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
  }

  @Override
  public Priority getPriority() {
    // Parsing here serves only ranking and uses a throwaway report; a tree with no children gets
    // IMMEDIATE, any other gets NORMAL.
    final ParserNode parserNode = parseRequest(getRequest().getSource(), new PlannerReport());
    if (parserNode.getChildren().isEmpty()) {
      return Priority.IMMEDIATE;
    }
    return Priority.NORMAL;
  }

  @Override
  public void run() {
    final PlannedSearchRequest request = getRequest();
    final ActionListener<PlannedSearchResponse> listener = getListener();
    final PlannerReport plannerReport = new PlannerReport();
    // Set just before onResponse, so the failure handler can tell an exception thrown by the
    // listener itself from an earlier failure and does not call the listener twice.
    final AtomicBoolean responded = new AtomicBoolean(false);

    // Taken before planner initialization, so the response's start-to-stop span covers planning
    // and schema resolution as well as execution.
    long startTimestamp = System.currentTimeMillis();
    CompletableFuture<BasePlanner> futureInitializedPlanner = initializePlanner(planner);

    CompletableFuture<TaskNode> futureActionNode = futureInitializedPlanner
      .thenComposeAsync(initializedPlanner -> resolveSchemas(request.getSource(), initializedPlanner, plannerReport), executorService)
      .thenApplyAsync(taskNode -> {
        taskNode.setListener(this.listener);
        taskNode.setTaskLimiter(concurrentTaskLimiter);
        taskNode.setTask(task);
        return taskNode;
      }, executorService);

    CompletableFuture<TaskNodeResponse> futureResponse = futureActionNode
      .thenComposeAsync(actionNode -> {
        plannerReport.setExecutionStart(System.currentTimeMillis());
        return actionNode.executeAsync(executorService, esContext);
      }, executorService);

    CompletableFuture<Void> futureReport = futureResponse
      .thenAcceptAsync(actionNodeResponse -> {
        long stopTimestamp = System.currentTimeMillis();
        plannerReport.setExecutionEnd(stopTimestamp);
        PlannedSearchResponse rsp = new PlannedSearchResponse(
          (SearchResponse) actionNodeResponse.getActionResponse(),
          startTimestamp,
          stopTimestamp,
          actionNodeResponse.status(),
          esContext.getClusterService().localNode());
        rsp.setHasFailures(actionNodeResponse.hasFailuresInTree());
        // The explanation is built before responded is set, so an error while explaining still
        // goes to onFailure.
        if (request.isExplain()) {
          PlannerExplainer plannerExplanation = new PlannerExplainer();
          rsp.setExplanation(plannerExplanation.explain(actionNodeResponse, plannerReport));
        }
        responded.set(true);
        listener.onResponse(rsp);
      }, executorService);

    futureReport
      .whenCompleteAsync((aVoid, t) -> {
        if (futureReport.isCompletedExceptionally() && !responded.get()) {
          // Async stages wrap errors in CompletionException, so this exposes the original cause. A
          // Throwable that is not an Exception is wrapped in a PlannerException because onFailure
          // accepts only Exceptions.
          t = t instanceof CompletionException ? t.getCause() : t;
          Exception e = t instanceof Exception ? (Exception) t : new PlannerException("Unexpected Error caught", t, new Object[0]);
          listener.onFailure(e);
        }
      }, executorService);

    // Registered separately from the failure handler so the planner is closed on success and on
    // failure alike.
    futureReport.whenCompleteAsync((aVoid, t) -> {
      planner.close();
    }, executorService);
  }
}
