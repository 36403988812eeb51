/*
 * Base class for planner jobs. It holds the request, its listener and the planning state, and
 * fixes how a job starts. The constructor builds a JobPlanner over the executor as passed in, with
 * an unlimited task limiter. Subclasses get an executor wrapper that runs work inline when the
 * caller is already on a planner thread. run records the start time and then hands off to
 * execute2, which subclasses implement.
 */
package io.siren.federate.core.planner.task;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.planner.PlanRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.execution.job.Job;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.JobPlanner;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.response.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.response.PlanStageExecutor;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;

public abstract class AbstractPlannerJob<Request extends PlanRequest, Response extends ActionResponse>
        implements Job {

    private final Request request;
    private final ActionListener<Response> listener;
    protected final JobPlanner planner;
    protected final ExecutorService executorService;
    protected final PlannerTask task;
    protected final PlannerContext esContext;
    protected final Logger logger;
    protected final ResourceManagementBlackboard executionStats;
    /**
     * Null until setConcurrentTaskLimiter is called; getLimiter returns whatever is set, null
     * included.
     */
    protected ConcurrentTaskLimiter concurrentTaskLimiter;

    /**
     * createdAt is taken when the job object is built and startedAt when run begins, so the gap
     * between them is the time from construction to execution.
     */
    protected final long createdAt = System.currentTimeMillis();
    protected long startedAt;

    public AbstractPlannerJob(Request request,
            PlannerTask task,
            ActionListener<Response> listener,
            ExecutorService executorService,
            PlannerContext esContext,
            Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.esContext = esContext;
        this.logger = logger;
        this.executionStats = new ResourceManagementBlackboard();
        // The JobContext gets ConcurrentTaskLimiter.UNLIMITED, not the limiter that
        // setConcurrentTaskLimiter may store later.
        JobContext jobContext = new JobContext(task, ConcurrentTaskLimiter.UNLIMITED, executorService, executionStats);
        // The planner is given the unwrapped executor; only the executorService field is wrapped.
        this.planner = new JobPlanner(esContext, request.getRequestContext(), jobContext, executorService);
        this.executorService = wrapExecutor(executorService);
    }

    @Override
    public String getDescription() {
        return request.getRequestContext().getDescription();
    }

    public void setConcurrentTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    @Override
    public PlanStageExecutor getLimiter() {
        return concurrentTaskLimiter;
    }

    private ExecutorService wrapExecutor(ExecutorService executorService) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                // Already on a planner thread: run inline instead of handing off
                if (Thread.currentThread().getName().contains("federate.planner")) {
                    command.run();
                } else {
                    super.execute(command);
                }
            }

            @Override
            protected ExecutorService delegate() {
                return executorService;
            }
        };
    }

    protected Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() {
        return listener;
    }

    @Override
    public final void run() {
        // Set before execute2 runs, so it is available when a subclass builds its response.
        this.startedAt = System.currentTimeMillis();
        execute2();
    }

    protected abstract void execute2();

}
