/*
 * Runs a multi-search planner request. One planner initialization is shared, and then each search
 * request gets its own chain of parsing, schema registration, logical planning, graph model
 * building and stage execution, timed by its own PlannerReport. Each chain ends in an item future
 * that holds either a response item or a failure item, so one failing search does not fail the
 * others. Once every item future completes, the items are assembled in request order into one
 * response for the listener, and after that the shared planner is closed.
 */
package io.siren.federate.core.planner.job.search;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseBuilder;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.query.SearchPlanner;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.plan.report.PlannerReport;
import io.siren.federate.core.planner.rel.RelPlanBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageTreeExecutor;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.Reflect;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

public class SearchPlannerJob extends PlannerJob<MultiPlannerRequest, MultiPlannerResponse> {

	/**
	 * Resolved once by reflection so that the point-in-time id can be cleared on each successful
	 * search response.
	 */
	private static final Field pointInTimeIdField = Reflect.getField(SearchResponse.class, "pointInTimeId");

	public SearchPlannerJob(MultiPlannerRequest request, CancellableTask2 task, 
			ActionListener<MultiPlannerResponse> listener, ExecutorService executorService, 
			PlannerContext esContext, Logger logger) {		
		super(request, task, listener, executorService, esContext, logger);
	}
	
	@Override
	public Priority getPriority() {
		return Priority.NORMAL;
	}
	
	/**
	 * Turns a failure into a response item tagged with this job's request id. It unwraps the
	 * future chain's wrapper and wraps a non-Exception throwable in a PlannerException.
	 */
	private MultiPlannerResponse.Item toFailure(Throwable t) {
		t = ExceptionUtil.unwrapCompletion(t);
		Exception e = (t instanceof Exception) ? (Exception) t : new PlannerException("Unexpected Error caught", t);
		return new MultiPlannerResponse.Item(e, getRequest().getRequestId());
	}

	@Override
	public void doRun() {
		
		MultiPlannerRequest request = getRequest();
		RequestContext requestContext = request.getRequestContext();
		ActionListener<MultiPlannerResponse> listener = getListener();
		
		CompletableFuture<SearchPlanner> futurePlanner = planner.initialize();
		// With zero requests, allOf gets an empty array and completes at once, so the listener
		// receives a response with no items.
		int nbRequests = getRequest().getMultiSearchRequest().requests().size();
		@SuppressWarnings("unchecked")
		CompletableFuture<MultiPlannerResponse.Item>[] futureItems = new CompletableFuture[nbRequests];
		PlannerReport[] plannerReports = new PlannerReport[nbRequests];
		for (int i = 0; i < nbRequests; i++) {
			var searchRequest = request.getMultiSearchRequest().requests().get(i);
			var plannerReport = new PlannerReport();
			plannerReports[i] = plannerReport;
			// The loop index is copied to a final local for the lambda and serves as the parsed
			// tree's root path; for example, request 2 is parsed with root path 2.
			final int rootPath = i;
			CompletableFuture<ParserNode> futureParserNode = futurePlanner.thenApplyAsync(searchPlanner -> {
				return searchPlanner.parse(rootPath, searchRequest);
			}, executor);
			CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync(parserNode -> {
				CompletableFuture<ElasticsearchSchema[]> futureSchemas = planner.registerSchemas(parserNode);
				return futureSchemas.thenComposeAsync(schemas -> {
					plannerReport.stageTreeReport().start();
					RelPlanBuilder relBuilder = planner.createRelBuilder(schemas);
					return planner.planLogical(parserNode, schemas, relBuilder).thenApplyAsync(stageNode -> {
						planner.buildGraphModel(parserNode, stageNode);
						plannerReport.stageTreeReport().stop();
						return stageNode;
					}, executor);
				}, executor);
			}, executor);

			CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync(stageNode -> {
				StageTreeExecutor stageEvaluatorPipeline = planner.createStageRunner(stageNode);
				return stageEvaluatorPipeline.run();
			}, executor);

			CompletableFuture<MultiPlannerResponse.Item> futureReport = futureStageNodePipeline.thenApplyAsync(stageNode -> {
				PlannerResponse plannerResponse = PlannerResponseBuilder.build(stageNode, startTime, runStartTime, esContext, requestContext, plannerReport);
				return new MultiPlannerResponse.Item(plannerResponse, getRequest().getRequestId());
			}, executor);
			// handleAsync runs on both success and failure, and its exceptional branch replaces
			// the failure with a failure item.
			futureItems[i] = futureReport.handleAsync(( item, t) -> {
				if (futureReport.isCompletedExceptionally()) {
					return toFailure(t);
				} else {
					// Clear the point-in-time id of the search response
					item.getResponse().ifPresent(rsp -> Reflect.getAndSetField(pointInTimeIdField, rsp.getSearchResponse(), null));
					return item;
				}
			}, executor);
			
		}
		// allOf completes only after every item future has completed; items are then read by
		// index, so the response order matches the request order.
		CompletableFuture<Void> futureEndWorkflow = CompletableFuture.allOf(futureItems)
			.whenCompleteAsync((aVoid, throwable) -> {
				MultiPlannerResponse.Item[] items = new MultiPlannerResponse.Item[nbRequests];
				for (int i = 0; i < items.length; i++) {
					try {
						items[i] = futureItems[i].join();
					} catch (Throwable t) {
						// If an item future itself failed, for example because its handling
						// callback threw, that index gets a failure item instead.
						items[i] = toFailure(t);
					}
				}
				var response = new MultiPlannerResponse(items, getRequest().getRequestId());
				ActionListener.respondAndRelease(getListener(), response);
			}, executor);

		// Closes the shared planner only after the listener has been answered.
		futureEndWorkflow.whenCompleteAsync((aVoid, t) -> {
				planner.close();
		}, executor);
	}
}
