/*
 * Base class for jobs that go through the QueryPlanner. PlannerJob.run calls doExecute before
 * executeAsync. doExecute builds a JobContext from the request id, task id, concurrency limiter,
 * executor, blackboard and client, then creates the planner. Subclasses use queryPlanner inside
 * executeAsync, and close closes it.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.QueryPlanner;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.scope.Blackboard;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

public abstract class QueryPlannerJob<Request extends PlannerRequestHolder<Request>, Response extends ActionResponse> extends PlannerJob<Request, Response> {
    /**
     * One Blackboard per job, handed to the planner through its JobContext.
     */
    protected final Blackboard blackboard = new Blackboard();
    protected QueryPlanner queryPlanner;

    public QueryPlannerJob(
            Request request,
            RequestTimings jobReport,
            CancellableTask task,
            ActionListener<Response> listener,
            ExecutorService executorService,
            PlannerServices esContext,
            Logger logger
    ) {
        super(request, jobReport, task, listener, executorService, esContext, logger);
    }


    @Override
    protected void doExecute(){
        JobContext jobContext = new JobContext(
                getRequest().getRequestContext().getId(),
                task == null ? TaskId.EMPTY_TASK_ID : new TaskId(esContext.getClusterService().localNode().getId(), task.getId()),
                concurrentTaskLimiter,
                executorService,
                blackboard,
                esContext.getClient()
        );
        queryPlanner = new QueryPlanner(esContext, getRequest().getRequestContext(), jobContext);

    }

    @Override
    public void close() {
        // Relies on doExecute having run; until then queryPlanner is null.
        queryPlanner.close();
    }
}
