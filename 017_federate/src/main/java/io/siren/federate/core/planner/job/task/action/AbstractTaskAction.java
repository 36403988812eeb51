/*
 * Shared base for planner actions that wrap a PlannerRequest. The constructor builds a
 * PlannerClient on the cluster client, then a JobContext holding a fresh SearchLockManager and the
 * default concurrent task limiter, and a JobPlanner for the request's query. Subclasses run their
 * job with the planner, the task and the wrapped executor, and report to the listener. The limiter
 * returned as the task pipeline is a separate field set through setConcurrentTaskLimiter.
 */
package io.siren.federate.core.planner.job.task.action;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.plan2.TaskDescriptor;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.job.JobPlanner;
import io.siren.federate.core.planner.indexing.SearchLockManager;
import io.siren.federate.core.planner.job.task.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.job.task.PlannerClient;
import io.siren.federate.core.planner.job.task.TaskPipeline;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;

/**
 * The Job Planning execution wrapper around a {@link PlannerRequest}.
 */
public abstract class AbstractTaskAction<Request extends PlannerRequest, Response extends ActionResponse>
    implements TaskDescriptor {

    private final Request request;
    private final ActionListener<Response> listener;
    protected final PlannerClient plannerClient;
    protected final JobPlanner planner;
    protected final ExecutorService executor;
    protected final PlannerTask task;
    protected final EsContext esContext;
    protected final Logger logger;

    protected ConcurrentTaskLimiter concurrentTaskLimiter;

    public AbstractTaskAction(Request request, PlannerTask task, ActionListener<Response> listener, ExecutorService executorService, EsContext esContext, Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.esContext = esContext;
        this.logger = logger;

        this.plannerClient = new PlannerClient(esContext.getClient(), logger);
        SearchLockManager searchLocksRefCount = new SearchLockManager();
        // The JobContext always gets ConcurrentTaskLimiter.DEFAULT, independent of any limiter set
        // later through setConcurrentTaskLimiter.
        JobContext jobContext = new JobContext(task, plannerClient, searchLocksRefCount, ConcurrentTaskLimiter.DEFAULT, executorService);
        this.planner = new JobPlanner(esContext, request.getQuery(), jobContext, executorService);
        // The planner receives the unwrapped executor; only this class and its subclasses use the
        // wrapped one.
        this.executor = createExecutor(executorService);
    }

    @Override
    public String getDescription() {
        return request.getQuery().getDescription();
    }

    public void setConcurrentTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    /**
     * Returns null until setConcurrentTaskLimiter has been called.
     */
    @Override
    public TaskPipeline getTaskPipeline() {
        return concurrentTaskLimiter;
    }

    /**
     * Only execute is overridden, so work handed to execute from a thread whose name contains
     * federate.planner runs on the calling thread instead of being queued on the same pool.
     * submit, invokeAll and the other methods forward straight to the pool without this check.
     * Async CompletableFuture stages given this executor go through execute.
     */
    private ExecutorService createExecutor(ExecutorService executorService) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                if (Thread.currentThread().getName().contains("federate.planner")) {
                    // Already on a planner thread: run the command inline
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
}
