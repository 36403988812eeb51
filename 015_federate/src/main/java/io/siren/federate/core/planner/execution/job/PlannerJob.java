/*
 * Runs planning for one plan request as an asynchronous chain: the query is planned, the resulting
 * task node is prepared on the job's executor, and the outcome reaches the listener as either a
 * PlanResponse or a failure. A PlannerReport created for this run is passed through the chain and
 * shipped inside the response. The planner is closed as the last stage, after the listener has
 * been called on either path.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.PlanRequest2;
import io.siren.federate.core.action.planner.PlanResponse;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.StatsCacheService;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

/**
 * Calcite planning job for a user query request.
 * <p>
 * It returns a {@link PlanResponse} containing the physical query plan and relevant statistics.
 * <p>
 * It also returns any error encountered during planning.
 */
public class PlannerJob extends AbstractSearchJob<PlanRequest2, PlanResponse> {

    public PlannerJob(PlanRequest2 request,
                      PlannerTask task,
                      ActionListener<PlanResponse> listener,
                      ExecutorService executorService,
                      StatsCacheService optimizerStatsCacheService,
                      PlannerContext esContext,
                      Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        // Planning jobs report Priority.IMMEDIATE, the highest level of the Elasticsearch Priority
        // scale.
        return Priority.IMMEDIATE;
    }

    @Override
    public void doRun() {
        // Get relevant fields
        PlanRequest2 request = getRequest();
        ActionListener<PlanResponse> listener = getListener();

        // PlannerReport
        PlannerReport plannerReport = new PlannerReport();

        // Register job resources
        registerJobResource();

        // Run
        planQuery(request.getQuery(), planner, plannerReport)
            .thenComposeAsync((taskNode) -> preparePlan(planner, taskNode, plannerReport), executor)
            .whenCompleteAsync((taskNode, throwable) -> {
                if (throwable == null) {
                    // Building the response can itself throw, for example when reading the local
                    // node; that error is caught and sent to onFailure instead of escaping the
                    // stage.
                    try {
                        PlanResponse rsp = new PlanResponse(taskNode, plannerReport, esContext.getClusterService().localNode());

                        // Call action handler
                        listener.onResponse(rsp);
                    } catch (Exception e1) {
                        listener.onFailure(e1);
                    }
                } else {
                    // Asynchronous stages can deliver the error wrapped, for example in a
                    // CompletionException, so the cause is unwrapped first and the listener sees
                    // the underlying planning error.
                    throwable = ErrorClassifier.unwrapCause(throwable);
                    // onFailure accepts only an Exception, so an Error or other non-Exception
                    // Throwable is wrapped in a PlannerException that keeps it as the cause.
                    Exception e1 = throwable instanceof Exception ? (Exception) throwable : new PlannerException("Unexpected Error caught", throwable);
                    listener.onFailure(e1);
                }
            }, executor)
            .whenCompleteAsync((aVoid, t) -> planner.close(), executor);
    }
}
