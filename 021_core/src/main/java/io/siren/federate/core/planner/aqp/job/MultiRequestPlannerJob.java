/*
 * Runs every search of a multi-search request through the query planner concurrently and gathers
 * the results into one MultiPlannerResponse. The shared queryPlanner, created in doExecute by
 * QueryPlannerJob, is prepared once. For each request index, a chain of async stages on
 * executorService then resolves schemas, builds and registers a stage tree, executes the stage
 * pipeline and turns the resulting node into a PlannerItemResponse. A failure in one chain becomes
 * an error item for that index only. When all chains finish, the listener receives a single
 * response whose items follow request order.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.MultiPlannerResponse.PlannerItemResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.relbuild.DistributedRelBuilder;
import io.siren.federate.core.planner.aqp.report.PlannerReport;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.resolve.AliasFilterVisitor;
import io.siren.federate.core.planner.aqp.resolve.schema.Schema;
import io.siren.federate.core.planner.aqp.stage.StageEvaluatorFactory;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageNodeExecutor;
import io.siren.federate.core.support.ExceptionHelper;
import io.siren.federate.core.support.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;
import org.elasticsearch.tasks.CancellableTask;

public class MultiRequestPlannerJob extends QueryPlannerJob<MultiPlannerRequest, MultiPlannerResponse> {

    /**
     * Reflective handle on SearchResponse's pointInTimeId field, used to null that field on each
     * successful item.
     */
    private static final Field pointInTimeIdField = ReflectionUtils.getField(SearchResponse.class, "pointInTimeId");


    /**
     * Parser trees indexed by request position; the array needs an entry for every search in the
     * multi-search request.
     */
    private final ParserNode[] parserNodes;

    public MultiRequestPlannerJob(
            final MultiPlannerRequest request,
            final ParserNode[] parserNodes,
            final RequestTimings jobReport,
            final CancellableTask task,
            final ActionListener<MultiPlannerResponse> listener,
            final ExecutorService executorService,
            final PlannerServices esContext,
            final Logger logger
    ) {

        super(request, jobReport, task, listener, executorService, esContext, logger);
        this.parserNodes = parserNodes;
    }


    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }


    @Override
    public CompletableFuture<Void>executeAsync() {
        MultiPlannerRequest request = getRequest();
        RequestContext requestContext = request.getRequestContext();

        @SuppressWarnings("unchecked")
        CompletableFuture<Void> futurePlanner = queryPlanner.prepare();

        int nbRequests = getRequest().getMultiSearchRequest().requests().size();
        @SuppressWarnings("unchecked")
        CompletableFuture<PlannerItemResponse>[] futureItems = new CompletableFuture[nbRequests];

        for(int i=0; i<nbRequests; i++) {
            final int requestIndex = i;
            // This report belongs to request i; it times stage tree creation for that request
            // only.
            PlannerReport plannerReport = jobReport.getRequest(requestIndex);

            // The lambdas need effectively final copies of i; both rootPath and requestIndex hold
            // the same position.
            final int rootPath = i;
            @SuppressWarnings("unchecked")
            CompletableFuture<StageNode> futureStageNode = futurePlanner.thenComposeAsync(u -> {
                @SuppressWarnings("unchecked")
                CompletableFuture<Schema[]> futureSchemas = queryPlanner.resolveSchemas(parserNodes[rootPath], plannerReport, AliasFilterVisitor::new);
                return futureSchemas.thenComposeAsync( schemas -> {

                // Timing starts only after schemas have resolved and stops after registration, so
                // it covers rel builder creation, tree building and registration.
                plannerReport.getStageTreeCreationReport().start();

                DistributedRelBuilder relBuilder = queryPlanner.createRelBuilder(schemas);
                    return queryPlanner.buildStageTree(parserNodes[rootPath], schemas, relBuilder).thenApplyAsync(stageNode -> {

                        // Records in the shared planner which stage node was built for this parser
                        // node.
                        queryPlanner.registerStageNode(parserNodes[rootPath], stageNode);

                        plannerReport.getStageTreeCreationReport().stop();

                        return stageNode;

                    }, executorService);

                }, executorService);

            }, executorService);


        CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync(stageNode -> {

            // Each request gets its own StageEvaluatorFactory, but all of them share the planner
            // context and the request context.
            StageNodeExecutor stageEvaluatorPipeline = queryPlanner.createPipeline(stageNode, new StageEvaluatorFactory(this.esContext, queryPlanner.getPlannerContext(), getRequest().getRequestContext()));

            return stageEvaluatorPipeline.execute();

        }, executorService);

        CompletableFuture<PlannerItemResponse> futureReport = futureStageNodePipeline.thenApplyAsync(stageNode -> {

            // requestIndex tells the factory which entry of jobReport belongs to this item.
            PlannerResponse pr = PlannerResponseFactory.fromStageNode(stageNode, esContext, requestContext, jobReport, requestIndex);

            return new PlannerItemResponse(pr);

        }, executorService);

            futureItems[i] = futureReport.handleAsync((item, t) -> {
                // handleAsync runs on both outcomes, so a failed chain is turned into an error
                // item here rather than failing allOf for the other requests.
                if (futureReport.isCompletedExceptionally()) {
                    return toErrorItem(t);
                }
                else {

                    // Only items that carry a response are touched; the pointInTimeId of their
                    // SearchResponse is set to null.
                    item.getResponse().ifPresent(rsp -> ReflectionUtils.getAndSetObject(pointInTimeIdField, rsp.getSearchResponse(), null));

                    return item;
                }

            }, executorService);
        }

        // Wait for all the futures
        return CompletableFuture.allOf(futureItems).whenCompleteAsync((aVoid, throwable) -> {
            // Joins each future in order, so items[i] always answers request i. The catch fills
            // the slot with an error item if a future still completed exceptionally, for example
            // when the handler above threw.
            PlannerItemResponse[] items = new PlannerItemResponse[nbRequests];
            for(int i=0; i<items.length; i++) {
                try {
                    items[i] = futureItems[i].join();
                }
                catch(Throwable t) {
                    items[i] = toErrorItem(t);
                }
            }

            // respond
            ActionListener.respondAndRelease(
                    getListener(),
                    new MultiPlannerResponse(items, getRequest().getResponseOptions(), jobReport)
            );

        }, executorService);
    }

    /**
     * Converts the throwable through ExceptionHelper.toException, supplying a PlannerException
     * factory for when a wrapper is needed, and stores it as a failed item.
     */
    private PlannerItemResponse toErrorItem(Throwable t) {
        Exception e = ExceptionHelper.toException(t,
                (unwrapped) -> new PlannerException("Unexpected Error caught", unwrapped));
        return new PlannerItemResponse(e);
    }



}
