/*
 * Shared base for planner jobs. The constructor builds a fresh resource blackboard and a
 * JobContext holding the default limiter, the original executor and the client. It then builds a
 * PlanningSession over that context. Subclasses implement doExecute, which the final run method
 * calls, and chain their async steps on the wrapped executor.
 */
package io.siren.federate.core.planner.tasknode.job;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.planner.PlannerRequestBase;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.planning.JobContext;
import io.siren.federate.core.planner.planning.PlanningSession;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.tasknode.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.tasknode.TaskLimiterHolder;
import io.siren.federate.core.planner.execution.job.Job;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;

/**
 * Root class of all Planner Jobs implementation.
 *
 * @param <Request> Type of the request sent by the user
 * @param <Response> Type of response sent back to the user
 */
public abstract class AbstractPlannerJob<Request extends PlannerRequestBase, Response extends ActionResponse> implements Job {

    private final Request request;
    private final ActionListener<Response> listener;
    protected final PlanningSession planner;
    protected final ExecutorService executor;
    protected final PlannerTask task;
    protected final EsContext esContext;
    protected final Logger logger;
    /**
     * Per-job blackboard, created in the constructor and handed to the planning session through
     * the JobContext.
     */
    protected final ResourceBlackboard jobContext;
    /**
     * Separate from the default limiter given to the JobContext; it stays null until setLimiter is
     * called, and getLimiter returns it as is.
     */
    protected ConcurrentTaskLimiter limiter;
    /**
     * Captured when the job is constructed; run sets endTime before doExecute, so the pair spans
     * construction up to the start of execution.
     */
    protected final long startTime = System.currentTimeMillis();
    protected long endTime;

    protected abstract void doExecute();

    public AbstractPlannerJob(
            Request request,
            PlannerTask task,
            ActionListener<Response> listener,
            ExecutorService executorService,
            EsContext esContext,
            Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.esContext = esContext;
        this.logger = logger;
        jobContext = new ResourceBlackboard();
        JobContext context = new JobContext(task, ConcurrentTaskLimiter.DEFAULT, executorService, this.jobContext,
                esContext.getClient());

        this.planner = new PlanningSession(esContext, request.getRequestContext(), context);
        // Only the executor that subclasses use is wrapped; the JobContext built above keeps the
        // original one.
        this.executor = wrapExecutor(executorService);
    }

    @Override
    public String getRequestName() {
        return request.getRequestContext().getName();
    }

    public void setLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.limiter = concurrentTaskLimiter;
    }

    @Override
    public TaskLimiterHolder getLimiter() {
        return limiter;
    }

    // Commands submitted from a planner thread run inline, others go to the wrapped executor
    private ExecutorService wrapExecutor(ExecutorService executorService) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                // The thread name test makes async steps issued from a planner thread run inline
                // on that thread instead of being queued again. Only execute is overridden, which
                // is the method CompletableFuture async stages call; submit and invokeAll still go
                // straight to the delegate.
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
        endTime = System.currentTimeMillis();
        doExecute();
    }
}
