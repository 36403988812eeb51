/*
 * Plans the request's query, then hands the planned task tree, the explain report and the local
 * node to the listener in a PlannerResponse2. The listener is called once, either with that
 * response or with a failure, from a stage on the job's executor. The returned future settles
 * after that call, with planning's result or failure.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerResponse2;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.support.ExceptionHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;
import org.elasticsearch.tasks.CancellableTask;

public class PlannerJob2 extends JobBase<PlannerRequest, PlannerResponse2> {

    public PlannerJob2(PlannerRequest request, CancellableTask task, ActionListener<PlannerResponse2> actionListener, ExecutorService executorService, OptimizerStatsCache optimizerStatsCacheService, PlannerServices esContext, Logger logger) {
        super(request, task, actionListener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE is the most urgent value in Elasticsearch's Priority ordering.
        return Priority.IMMEDIATE;
    }

    @Override
    protected CompletableFuture<?> runJob() {
        PlannerRequest request = this.getRequest();
        ActionListener<PlannerResponse2> listener = this.getListener();

        // Filled in during planning and sent back alongside the planned tree.
        ExplainReport plannerReport = new ExplainReport();
        this.onStart();
        return planQuery(request.getQuery(), plannerContext, plannerReport)
                .whenCompleteAsync((taskNode, throwable) -> {
                    if (throwable == null) {
                        // Building the response sits in a try block so that an exception here
                        // still reaches the listener as a failure.
                        try {
                            assignPitState(taskNode, PitExecutionContext.PitRequestState.NONE);
                            PlannerResponse2 rsp = new PlannerResponse2(taskNode, plannerReport, esContext.getClusterService().localNode());
                            listener.onResponse(rsp);
                        } catch (Exception e) {
                            listener.onFailure(e);
                        }
                    } else {
                        // Strips the completion wrapper so the listener sees the planning cause. A
                        // throwable that is not an Exception, such as an Error, is wrapped in a
                        // PlannerException because onFailure accepts only an Exception.
                        throwable = ExceptionHelper.unwrapCompletion(throwable);
                        Exception e = throwable instanceof Exception ? (Exception)throwable : new PlannerException("Unexpected Error caught", throwable);
                        listener.onFailure(e);
                    }
                }, executor);
    }
}
