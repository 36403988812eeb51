package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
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

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Runs one search through the query planner. It waits for planner preparation and the beforeRun
 * hook, resolves schemas with the loader from createSchemaLoader, builds and registers the stage
 * tree, and executes the stage pipeline. It then answers the listener from the resulting stage
 * node. Every step runs asynchronously on executorService, and a failure at any step reaches
 * listener.onFailure. beforeRun, createSchemaLoader and createPipelineContext are protected hooks
 * that subclasses can override.
 */
public class SingleRequestPlannerJob extends QueryPlannerJob<SinglePlannerRequest, PlannerResponse> {

    protected final ParserNode parserNode;

    public SingleRequestPlannerJob(
            final SinglePlannerRequest request,
            final ParserNode parserNode,
            final RequestTimings jobReport,
            final CancellableTask task,
            final ActionListener<PlannerResponse> listener,
            final ExecutorService executorService,
            final PlannerServices esContext,
            final Logger logger
    ) {

        super(request, jobReport, task, listener, executorService, esContext, logger);
        this.parserNode = parserNode;
    }



    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Schema loader hook, passed to resolveSchemas as a method reference.
     */
    protected AliasFilterVisitor createSchemaLoader(PlannerServices context) {
        return new AliasFilterVisitor(context);
    }

    @Override
    public CompletableFuture<?> executeAsync() {
        SinglePlannerRequest request = getRequest();
        RequestContext requestContext = request.getRequestContext();

        ActionListener<PlannerResponse> listener = getListener();

        // A single request uses only slot 0 of the timings.
        PlannerReport plannerReport = jobReport.getRequest(0);

        CompletableFuture<Void> futurePlanner = queryPlanner.prepare();

        CompletableFuture<Void> futureBeforeRun = beforeRun();

        // Planning starts only after both prepare and beforeRun complete. If either fails, the
        // chain fails and the failure reaches the listener at the end.
        CompletableFuture<StageNode> futureStageNode = CompletableFuture.allOf(futurePlanner, futureBeforeRun).thenComposeAsync( unused -> {

            CompletableFuture<Schema[]> futureSchemas = queryPlanner.resolveSchemas(parserNode, plannerReport, this::createSchemaLoader);

            return futureSchemas.thenComposeAsync(schemas -> {

                // Timing covers rel builder creation, tree building and registration, but not
                // schema resolution.
                plannerReport.getStageTreeCreationReport().start();

                DistributedRelBuilder relBuilder = queryPlanner.createRelBuilder(schemas);

                return queryPlanner.buildStageTree(parserNode, schemas, relBuilder).thenApplyAsync(stageNode -> {

                    queryPlanner.registerStageNode(parserNode, stageNode);

                    plannerReport.getStageTreeCreationReport().stop();

                    return stageNode;

                }, executorService);

            }, executorService);

        }, executorService);


        CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync(stageNode -> {

            // The evaluator factory comes from the createPipelineContext hook.
            StageNodeExecutor stageEvaluatorPipeline = queryPlanner.createPipeline(stageNode, createPipelineContext());

            return stageEvaluatorPipeline.execute();

        }, executorService);


        return futureStageNodePipeline.whenCompleteAsync((stageNode, exception) -> {
            if (exception != null) {
                // Failures from async stages may arrive wrapped, so the throwable is unwrapped
                // before its type is checked.
                exception = ExceptionHelper.unwrapCompletion(exception);
                final Exception e;
                if (exception instanceof Exception) {
                    e = (Exception) exception;
                } else {
                    // not an exception like an OutOfMemoryError. Wrap it.
                    e = new PlannerException(
                            "Unexpected Error caught", exception);
                }
                listener.onFailure(e);
            } else {
                // On success, the listener receives the response built from the final stage node
                // together with the timings.
                ActionListener.respondAndRelease(
                        listener,
                        PlannerResponseFactory.fromSingleStageNode(stageNode, esContext, requestContext, jobReport)
                );
            }
        }, executorService);
    }

    /**
     * Default context: the services, the planner context and this request's context.
     */
    protected StageEvaluatorFactory createPipelineContext() {
        return new StageEvaluatorFactory(this.esContext, queryPlanner.getPlannerContext(), getRequest().getRequestContext());
    }

    /**
     * The default returns an already completed future, so it adds no wait before planning.
     */
    protected CompletableFuture<Void> beforeRun() {
        return CompletableFuture.completedFuture(null);
    }
}
