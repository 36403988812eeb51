/*
 * Runs a search planning job as one asynchronous chain on the wrapped executor. The job is
 * initialized, the request's query is parsed into a plan node, and schemas are registered for it.
 * A stage tree is then built and executed through a stage pipeline. When the pipeline completes,
 * the root task node's response becomes a SearchTaskResponse for the listener; on failure, the
 * unwrapped error goes to onFailure instead. The planner is closed after the pipeline completes,
 * whatever the outcome.
 */
package io.siren.federate.core.planner.job.task.action;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.SearchTaskRequest;
import io.siren.federate.core.action.planner.SearchTaskResponse;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.JobPlanner;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchSchema;
import io.siren.federate.core.planner.plan.PlanNode;
import io.siren.federate.core.planner.job.report.PlanReports;
import io.siren.federate.core.planner.job.report.PlannerReport;
import io.siren.federate.core.planner.stage.StageFutureBuilder;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.job.task.TaskNodeResponse;
import io.siren.federate.core.planner.job.tools.RelBuilder;
import io.siren.federate.core.util.ExceptionUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Priority;

/**
 * Job Planning search runnable.
 *
 */
public class PlanSearchAction extends AbstractTaskAction<SearchTaskRequest, SearchTaskResponse> {

    public PlanSearchAction(SearchTaskRequest request, PlannerTask task, ActionListener<SearchTaskResponse> listener, ExecutorService executorService, EsContext esContext, Logger logger) {
        super(request, task, listener, executorService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void run() {
        SearchTaskRequest request = getRequest();
        ActionListener<SearchTaskResponse> listener = getListener();

        PlannerReport report = planner.getPlanTracker();
        // Taken before job initialization, so the reported time span covers parsing, planning and
        // execution.
        long startTimestamp = System.currentTimeMillis();
        // Initialize the job
        CompletableFuture<JobPlanner> futurePlanner = planner.initializeJob();
        // parse
        CompletableFuture<PlanNode> futureParserNode = futurePlanner.thenApplyAsync(
            p -> p.parse(request.getQuery()), executor);
        // thenComposeAsync is used because schema registration is itself asynchronous. The stage
        // tree is built only once schemas are available, timed by the report's stage tree creation
        // tracker.
        CompletableFuture<StageNode> futureStageNode = futureParserNode.thenComposeAsync(parserNode -> {
            // schemas
            CompletableFuture<ElasticsearchSchema[]> futureSchemas = planner.registerSchemas(parserNode);
            return futureSchemas.thenApplyAsync(schemas -> {
                // create stage node
                report.stageTreeCreation().start();
                RelBuilder relBuilder = planner.createRelBuilder(schemas);
                StageNode stageNode = planner.buildRootStage(parserNode, schemas, relBuilder);
                report.stageTreeCreation().stop();
                return stageNode;
            }, executor);
        }, executor);

        // build returns the future of the whole execution; its value is the stage node whose task
        // tree holds the responses.
        CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode.thenComposeAsync(
            stageNode -> {
                // create stage evaluator and build the query pipeline
                StageFutureBuilder stageEvaluatorPipeline = planner.createStageExecutor(stageNode);
                return stageEvaluatorPipeline.build();
            },
            executor);

        futureStageNodePipeline.whenCompleteAsync(
            (stageNode, exception) -> {
                // A failure from any step arrives here and is first passed through
                // ExceptionUtils.unwrap. A Throwable that is not an Exception, such as an Error,
                // is wrapped in a PlannerException because onFailure only accepts an Exception.
                if (exception != null) {
                    exception = ExceptionUtils.unwrap(exception);
                    Exception e = exception instanceof Exception
                        ? (Exception) exception : new PlannerException("Unexpected Error caught", exception);
                    listener.onFailure(e);
                } else {
                    long stopTimestamp = System.currentTimeMillis();
                    // The result is read from the root of the task tree; the cast below requires
                    // that root's response to be a SearchResponse.
                    TaskNodeResponse taskNodeResponse = stageNode.getTaskTree().getRoot().getResponse();
                    SearchTaskResponse rsp = new SearchTaskResponse(
                        (SearchResponse) taskNodeResponse.getResponse(), startTimestamp, stopTimestamp,
                        taskNodeResponse.status(), esContext.getClusterService().localNode());
                    boolean isTruncated = taskNodeResponse.isTruncated();
                    rsp.setTruncated(isTruncated);

                    // A profiled query gets the full report built from the stage tree and tracker,
                    // and then no plan is attached even when truncated. Otherwise the plan is
                    // attached only for truncated results.
                    if (request.getQuery().isProfile()) {
                        rsp.setReport(PlanReports.toMap(stageNode, report));
                    } else if (isTruncated) {
                        // Add the plan only if the result is truncated
                        rsp.setPlan(taskNodeResponse.getPlan());
                    }
                    listener.onResponse(rsp);
                }
            }, executor
        );

        // Close the planner once the pipeline completes
        futureStageNodePipeline.whenCompleteAsync((aVoid, t) -> planner.close(), executor);
    }
}
