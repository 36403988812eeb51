/*
 * Runs a planner request as a job. It plans and executes the task tree for the request's plan
 * node, filling a planner report as it goes. It then passes the listener either a response built
 * from the resulting tree and report, or the failure. Once that is done, it closes the executor.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerResponse2;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCacheService;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

public class PlannerExecutionJob extends PlannerJob<PlannerRequest, PlannerResponse2> {

    public PlannerExecutionJob(PlannerRequest request, PlannerTask task, ActionListener<PlannerResponse2> listener,
                               ExecutorService executorService, OptimizerStatsCacheService optimizerStatsCacheService,
                               EsContext esContext, Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        // Requests the highest Elasticsearch task priority for this job.
        return Priority.IMMEDIATE;
    }

    @Override
    public void execute() {
        PlannerRequest request = getRequest();
        ActionListener<PlannerResponse2> listener = getListener();
        PlannerReport plannerReport = new PlannerReport();
        // The job is marked started before planning begins.
        markStarted();
        // The same report object is filled during planning and then placed in the response.
        planTaskTree(request.getPlanNode(), executorService, plannerReport)
                .whenCompleteAsync((taskNode, throwable) -> {
                    if (throwable == null) {
                        final PlannerResponse2 rsp;
                        try {
                            rsp = new PlannerResponse2(taskNode, plannerReport, esContext.getClusterService().localNode());
                        } catch (Exception e) {
                            listener.onFailure(e);
                            return;
                        }
                        listener.onResponse(rsp);
                    } else {
                        // Unwrapping strips completion wrappers so the listener sees the
                        // underlying cause. Throwables that are not Exceptions are wrapped in a
                        // PlannerException.
                        throwable = ExceptionUtil.unwrap(throwable);
                        Exception e = throwable instanceof Exception ? (Exception) throwable :
                                new PlannerException("Unexpected Error caught", throwable);
                        listener.onFailure(e);
                    }
                }, completionExecutor)
                .whenCompleteAsync((aVoid, t) -> executorService.close(), completionExecutor);
    }
}
