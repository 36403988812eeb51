/*
 * Runs one planner request as a chain of asynchronous stages. The planner is initialized, the
 * search request is parsed, schemas are registered for the parsed tree, a logical stage tree is
 * planned with its graph model, and the stage tree is then run. Every stage after initialization
 * runs on the job's executor. An exception in any stage skips the remaining apply and compose
 * stages and goes straight to the notifying callback, which answers the listener with either a
 * built response or a failure; the shared planner is closed only after that callback completes.
 */
package io.siren.federate.core.planner.job.search;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseBuilder;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.query.SearchPlanner;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.rel.RelPlanBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageTreeExecutor;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

public class ExecutePlannerJob extends PlannerJob<SinglePlannerRequest, PlannerResponse> {

	public ExecutePlannerJob(SinglePlannerRequest request, CancellableTask2 task, ActionListener<PlannerResponse> listener,
			ExecutorService executorService, PlannerContext esContext, Logger logger) {		
		super(request, task, listener, executorService, esContext, logger);
	}
	
	@Override
	public Priority getPriority() {
		return Priority.NORMAL;
	}
	
	@Override
	public void doRun() {
		
		var request = getRequest();
		var requestContext = request.getRequestContext();
		var listener = getListener();
		// The planner's tracker supplies the report that times stage-tree planning and is later
		// passed to the response builder.
		var report = planner.getTracker();
		
		CompletableFuture<SearchPlanner> futurePlanner = planner.initialize();
		CompletableFuture<ParserNode> futureParserNode = futurePlanner.thenApplyAsync(searchPlanner -> {
			return searchPlanner.parse(request.getSearchRequest());
		}, executor);
		CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync(parserNode -> {
			CompletableFuture<ElasticsearchSchema[]> futureSchemas = planner.registerSchemas(parserNode);
			return futureSchemas.thenComposeAsync(schemas -> {
				// The stage-tree timer covers creating the relational builder, logical planning
				// and the graph model, but not parsing or schema registration.
				report.stageTreeReport().start();
				RelPlanBuilder relBuilder = planner.createRelBuilder(schemas);
				return planner.planLogical(parserNode, schemas, relBuilder).thenApplyAsync(stageNode -> {
					planner.buildGraphModel(parserNode, stageNode);
					report.stageTreeReport().stop();
					return stageNode;
				}, executor);
			}, executor);
		}, executor);

		CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync(stageNode -> {
			StageTreeExecutor stageEvaluatorPipeline = planner.createStageRunner(stageNode);
			return stageEvaluatorPipeline.run();
		}, executor);

		CompletableFuture<StageNode> futureNotified = futureStageNodePipeline.whenCompleteAsync((stageNode, exception ) -> {
			if (exception != null) {
				// The future chain wraps failures, so unwrapping gives the listener the cause
				// thrown by the failing stage; a non-Exception throwable such as an Error is
				// wrapped because onFailure accepts only an Exception.
				exception = ExceptionUtil.unwrapCompletion(exception);
				Exception e = (exception instanceof Exception) ? (Exception) exception : new PlannerException("Unexpected Error caught", exception);
				listener.onFailure(e);
			} else {
				ActionListener.respondAndRelease(listener, PlannerResponseBuilder.build(stageNode, startTime, runStartTime, esContext, requestContext, report));
			}
		}, executor);
		// This callback runs after the one answering the listener, so the response is built before
		// the planner is closed, on success or failure.
		futureNotified.whenCompleteAsync((aVoid, t) -> {
			planner.close();
		}, executor);

	}
}
