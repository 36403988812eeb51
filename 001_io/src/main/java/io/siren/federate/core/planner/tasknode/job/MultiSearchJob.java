/*
 * Plans every search request of a multi-search from one shared planning session. Each request gets
 * its own chain: parse by index, register schemas, logical planning and stage model, stage
 * execution, and conversion to a response item. Each chain is timed by its own PlannerReport. A
 * failure in one chain becomes an error item for that request rather than failing the rest. The
 * listener gets onResponse with one item per request in request order, and the session is closed
 * after that call.
 */
package io.siren.federate.core.planner.tasknode.job;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.planning.PlanningSession;
import io.siren.federate.core.planner.engine.builder.RelBuilder;
import io.siren.federate.core.planner.engine.parser.ParsedNode;
import io.siren.federate.core.planner.engine.report.PlannerReport;
import io.siren.federate.core.planner.engine.schema.elastic.ElasticSchema;
import io.siren.federate.core.planner.engine.stage.EvaluatorPipeline;
import io.siren.federate.core.planner.engine.stage.StageNode;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

/**
 * Job implementation to handle multi query planner requests.
 */
public class MultiSearchJob extends AbstractPlannerJob<MultiPlannerRequest,MultiPlannerResponse> {
    // Used to clear the pointInTimeId of the search response held by each planner item
    private static final Field pointInTimeIdField = ReflectionUtil.getField(SearchResponse.class, "pointInTimeId");

    public MultiSearchJob(MultiPlannerRequest request, PlannerTask task,
                          ActionListener<MultiPlannerResponse> listener,
                          ExecutorService executorService,
                          EsContext esContext, Logger logger) {
        super(request, task, listener, executorService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    private MultiPlannerResponse.PlannerItem toPlannerError(Throwable t) {
        t = ExceptionUtil.unwrap(t);
        // Exceptions pass through after unwrapping; an Error or any other non-Exception throwable
        // is wrapped in a PlannerException so that it fits the item.
        Exception e =  t instanceof Exception ? (Exception) t: new PlannerException("Unexpected Error caught",t);
        return new MultiPlannerResponse.PlannerItem(e);
    }

    /**
     * Takes a single input request that contains a variable number of request and plans
     * all of the variants at the same time.
     */
    @Override
    public void doExecute() {
        MultiPlannerRequest request = getRequest();
        RequestContext requestContext = request.getRequestContext();
        ActionListener<MultiPlannerResponse> listener = getListener();
        // Every request chain starts from this single initialization future, so if initialization
        // fails, each request becomes an error item.
        CompletableFuture<PlanningSession> futurePlanner = planner.initializeJob();
        int nbRequests = getRequest().getMultiSearchRequest().requests().size();
        // Created as a raw array; slot i holds the item for request i.
        final CompletableFuture<MultiPlannerResponse.PlannerItem>[] futureItems = new CompletableFuture[nbRequests];
        final PlannerReport[] plannerReports = new PlannerReport[nbRequests];
        for(int i = 0 ; i < nbRequests ; i ++) {
            SearchRequest searchRequest = request.getMultiSearchRequest().requests().get(i);
            PlannerReport plannerReport = new PlannerReport();
            plannerReports[i] = plannerReport;
            // Effectively final copy of the loop index, passed to parseFrom together with the
            // request at that index.
            final int rootPath = i;
            CompletableFuture<ParsedNode> futureParserNode = futurePlanner.thenApplyAsync(p -> p.parseFrom(rootPath, searchRequest),executor);
            CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync((parserNode) -> {
                CompletableFuture<ElasticSchema[]> futureSchemas = planner.registerSchemas(parserNode);
                return futureSchemas.thenComposeAsync((schemas) -> {
                    // The planning timer spans logical planning and stage model building only;
                    // parsing, schema registration and stage execution fall outside it.
                    plannerReport.getPlanningTimer().start();
                    // build the relation
                    RelBuilder relBuilder = planner.createRelBuilder(schemas);

                    // start logical planning
                    CompletableFuture<StageNode> futureNode = planner.planLogical(parserNode, schemas, relBuilder);
                    // get the result and start phyiscal analysis
                    return futureNode.thenApplyAsync((stageNode) -> {
                        planner.buildStageModel(parserNode, stageNode);

                        plannerReport.getPlanningTimer().stop();
                        return stageNode;
                    },executor);
                },executor);
            },executor);

            CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync((stageNode) -> {
                // Stage execution starts only once the stage model has been built, and each
                // request's pipeline is chained separately from the others.
                EvaluatorPipeline stageEvaluatorPipeline = planner.newStageExecution(stageNode);
                return stageEvaluatorPipeline.execute();
            },executor);

            CompletableFuture<MultiPlannerResponse.PlannerItem> futureReport = futureStageNodePipeline.thenApplyAsync((stageNode) -> {
                // All items share the job's startTime and endTime, but each item gets its own
                // report.
                PlannerResponse plannerResponse = PlannerResponseFactory.create(stageNode, startTime, endTime, esContext, requestContext, plannerReport);
                return new MultiPlannerResponse.PlannerItem(plannerResponse);
            },executor);

            futureItems[i] = futureReport.handleAsync((item, t) -> {
                // handleAsync runs on both outcomes. A failure anywhere upstream reaches this
                // point as t and becomes an error item, so futureItems[i] is expected to complete
                // normally.
                if (futureReport.isCompletedExceptionally()) {
                    return toPlannerError(t);
                }
                item.getResponse().ifPresent((rsp) -> {
                    // On success, the search response's point-in-time id is set to null through
                    // reflection before the item is returned.
                    ReflectionUtil.setField(pointInTimeIdField, rsp.getSearchResponse(), null);
                });
                return item;
            }, executor);
        }

        // With zero requests, allOf completes at once and the listener receives an empty response;
        // otherwise it waits for every item.
        CompletableFuture<Void> futureEndWorkflow = CompletableFuture.allOf(futureItems)
                .whenCompleteAsync((aVoid, throwable) -> {
                    MultiPlannerResponse.PlannerItem[] items = new MultiPlannerResponse.PlannerItem[nbRequests];
                    for(int i = 0; i < items.length ; i++) {
                        try {
                            // join is guarded for each item, so an item future that still failed,
                            // for example inside the handler above, becomes an error item instead
                            // of aborting the response.
                            items[i] = futureItems[i].join();
                        } catch (Throwable t) {
                            items[i] = toPlannerError(t);
                        }
                    }
                    MultiPlannerResponse response = new MultiPlannerResponse(items);
                    // The listener is notified once here with onResponse; doExecute never calls
                    // onFailure.
                    listener.onResponse(response);
                },executor);

        futureEndWorkflow.whenCompleteAsync((aVoid, t) -> {
            // Chained on the notification stage, so the session closes after the listener has been
            // called, whether that stage succeeded or threw.
            planner.close();
        },executor);
    }
}
