/*
 * Runs a plan request as a chain of asynchronous stages: initialise the planner, parse the
 * request, register index schemas, build the logical plan and attach its graph model, then
 * evaluate the stage pipeline. Every step is scheduled on the wrapped executorService. The
 * listener receives either a PlannerResponse built from the final stage node and the job's
 * timings, or a classified failure. Closing the planner is attached as a separate completion step
 * on the same future, so it runs on success and failure alike.
 */
package io.siren.federate.core.planner.task;

import io.siren.federate.core.action.planner.PlannerQueryRequest;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseBuilder;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.JobPlanner;
import io.siren.federate.core.planner.dot.PlanTracker;
import io.siren.federate.core.planner.elasticsearch.schema.IndexSchema;
import io.siren.federate.core.planner.plan.parser.ParserNode;
import io.siren.federate.core.planner.stage.FutureStackVisitor;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.target.RelBuilder2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

public class DefaultPlannerJob extends AbstractPlannerJob<PlannerQueryRequest, PlannerResponse> {

    public DefaultPlannerJob(PlannerQueryRequest request, PlannerTask task, ActionListener<PlannerResponse> listener,
            ExecutorService executorService, PlannerContext esContext, Logger logger) {
        super(request, task, listener, executorService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void execute2() {
        PlannerQueryRequest request = super.getRequest();
        RequestContext requestContext = request.getRequestContext();
        ActionListener<PlannerResponse> listener = getListener();
        PlanTracker report = planner.getPlanTracker();
        // Each async step goes through executorService, which runs it inline when the completing
        // thread is already a planner thread.
        CompletableFuture<JobPlanner> futurePlanner = planner.initialize();
        CompletableFuture<ParserNode> futureParserNode = futurePlanner
            .thenApplyAsync((p) -> p.parse(request.getRequestContext()), executorService);
        // The lambda returns a future, which is composed, so this completes with the plan
        // itself. The pipeline below is handed that plan.
        CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync(parserNode -> {
            CompletableFuture<IndexSchema[]> futureSchemas = planner.registerSchemas(parserNode);
            return futureSchemas.thenComposeAsync((schemas) -> {
                // The timer covers only building the logical plan from the registered schemas and
                // attaching the graph model. Parsing and schema registration fall outside it.
                report.getTimer().start();
                RelBuilder2 relBuilder = planner.createRelBuilder(schemas);
                return planner.buildLogicalPlan(parserNode, schemas, relBuilder).thenApplyAsync(stageNode -> {
                    planner.attachGraphModel(stageNode);
                    report.getTimer().stop();
                    return stageNode;
                }, executorService);
            }, executorService);
        }, executorService);

        CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode
            .thenComposeAsync((stageNode) -> {
                FutureStackVisitor stageEvaluatorPipeline = planner.createStageEvaluatorPipeline(stageNode);
                // The result of visiting the stage pipeline becomes the stage node that the
                // completion handlers below receive.
                return stageEvaluatorPipeline.visit();
            }, executorService);

        futureStageNodePipeline.whenCompleteAsync((stageNode, exception) -> {
            // A failure from any earlier stage arrives here, possibly wrapped by CompletableFuture
            // in a CompletionException. onFailure accepts only an Exception, so a classified
            // Throwable that is not one is wrapped in a PlannerException.
            if (exception != null) {
                exception = ErrorClassifier.classify(exception);
                Exception e = exception instanceof Exception ? ((Exception) exception)
                        : new PlannerException("Unexpected Error caught", exception);
                listener.onFailure(e);
            } else {
                PlannerResponse rsp = PlannerResponseBuilder.build(stageNode, createdAt, startedAt, esContext,
                        requestContext, report);
                listener.onResponse(rsp);
            }
        }, executorService);

        // This step is registered independently of the listener callback, so the two can run in
        // either order. An exception thrown while building or sending the response does not stop
        // close.
        futureStageNodePipeline.whenCompleteAsync((aVoid, t) -> {
            planner.close();
        }, executorService);
    }

}
