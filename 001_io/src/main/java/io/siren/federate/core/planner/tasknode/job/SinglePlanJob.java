package io.siren.federate.core.planner.tasknode.job;

import io.siren.federate.core.action.planner.PlannerRequest2;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.planning.PlanningSession;
import io.siren.federate.core.planner.engine.builder.RelBuilder;
import io.siren.federate.core.planner.engine.parser.ParsedNode;
import io.siren.federate.core.planner.engine.report.PlannerReport;
import io.siren.federate.core.planner.engine.schema.elastic.ElasticSchema;
import io.siren.federate.core.planner.engine.stage.EvaluatorPipeline;
import io.siren.federate.core.planner.engine.stage.StageNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

/**
 * This job plans a single request. Any failure is reported through the listener's onFailure,
 * unlike the multi-search job.
 */
public class SinglePlanJob extends AbstractPlannerJob<PlannerRequest2, PlannerResponse> {

    public SinglePlanJob(PlannerRequest2 request, PlannerTask task,
                         ActionListener<PlannerResponse> listener,
                         ExecutorService executorService,
                         EsContext esContext, Logger logger) {
        super(request, task, listener, executorService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Takes a single input request and plans it.
     * <p>
     * Planning starts by parsing the initial request and registering all data sources,
     * then the logical plan is built and the stages are executed.
     */
    @Override
    public void doExecute() {
        PlannerRequest2 request = getRequest();
        RequestContext requestContext = request.getRequestContext();
        ActionListener<PlannerResponse> listener = getListener();

        // The session's own profiler report is used, so its timings end up in the response.
        PlannerReport report = planner.getProfiler();

        // create a new planning session
        CompletableFuture<PlanningSession> futurePlanner = planner.initializeJob();

        // parse the query - this is a transformation of a query from the user into a ParsedNode tree, which represents the syntax tree
        CompletableFuture<ParsedNode> futureParserNode = futurePlanner.thenApplyAsync((p) -> {
            // The session passed to this stage is the one returned by initializeJob.
            return p.parse(request.getQuery());
        },executor);

        // register all of the schemas
        CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync((parserNode) -> {
            CompletableFuture<ElasticSchema[]> futureSchemas = planner.registerSchemas(parserNode);
            return futureSchemas.thenComposeAsync((schemas) -> {
                // The planning timer covers relation building, logical planning and the stage
                // model. It excludes parsing, schema registration and stage execution.
                report.getPlanningTimer().start();
                // build the relation
                RelBuilder relBuilder = planner.createRelBuilder(schemas);

                // start logical planning
                CompletableFuture<StageNode> futureNode = planner.planLogical(parserNode, schemas, relBuilder);
                // get the result and start phyiscal analysis
                return futureNode.thenApplyAsync((stageNode) -> {
                    planner.buildStageModel(parserNode, stageNode);

                    report.getPlanningTimer().stop();
                    return stageNode;
                },executor);
            },executor);
        },executor);

        // activate stage execution
        CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync((stageNode) -> {
            EvaluatorPipeline stageEvaluatorPipeline = planner.newStageExecution(stageNode);
            return stageEvaluatorPipeline.execute();
        },executor);

        // notify the listener of the planner response or of the failure
        CompletableFuture<StageNode> futureNotified = futureStageNodePipeline.whenCompleteAsync((stageNode, exception) -> {
            if (exception != null) {
                // The exception is unwrapped so the caller sees the underlying cause.
                // Non-Exception throwables are wrapped because onFailure takes an Exception.
                exception = ExceptionUtil.unwrap(exception);
                Exception e =  exception instanceof Exception ? (Exception) exception: new PlannerException("Unexpected Error caught",exception);
                // stage execution has failed notify the caller
                listener.onFailure(e);
            } else {
                PlannerResponse rsp = PlannerResponseFactory.create(stageNode, startTime, endTime, esContext,
                        requestContext, report);
                listener.onResponse(rsp);
            }

        },executor);
        // This is attached to the listener stage, so it runs after the response is built. The session
        // is closed on success or failure, even if notifying the listener throws.
        futureNotified.whenCompleteAsync((aVoid, t) -> {
            // ensure that the planner resources are released
            planner.close();
        },executor);
    }
}
