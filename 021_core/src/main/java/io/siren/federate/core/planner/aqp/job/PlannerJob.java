/*
 * Base class for the planner jobs in this package. It holds the request, listener, executor,
 * services and timings, and fixes the run sequence. run requires concurrentTaskLimiter to be set,
 * marks the end of the timing interval, calls doExecute synchronously and then executeAsync. It
 * closes the job on the executor once that future completes, whether normally or exceptionally.
 * Subclasses provide doExecute, executeAsync and close.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.response.DispatchMonitor;
import io.siren.federate.core.planner.aqp.response.TaskNodeExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.tasks.CancellableTask;

public abstract class PlannerJob<Request extends PlannerRequestHolder<Request>, Response extends ActionResponse> implements
        io.siren.federate.core.planner.execution.job.PlannerJob, Releasable {

    private final Request request;
    private final ActionListener<Response> listener;
    protected final ExecutorService executorService;

    /**
     * Assigned after construction through setConcurrentTaskLimiter; run and getPhysicalPlan throw
     * IllegalArgumentException while it is null.
     */
    protected TaskNodeExecutor concurrentTaskLimiter;

    protected final CancellableTask task;
    protected final PlannerServices esContext;
    protected final Logger logger;

    protected final RequestTimings jobReport;

    public PlannerJob(
            Request request,
            RequestTimings jobReport,
            CancellableTask task,
            ActionListener<Response> listener,
            ExecutorService executorService,
            PlannerServices esContext,
            Logger logger
    ) {
        this.request = request;
        this.jobReport = jobReport;
        this.task = task;
        this.listener = listener;
        this.esContext = esContext;
        this.logger = logger;
        this.executorService = executorService;
    }

    public void setConcurrentTaskLimiter(final TaskNodeExecutor concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    @Override
    public DispatchMonitor getPhysicalPlan() {
        if (this.concurrentTaskLimiter == null) {
            throw new IllegalArgumentException("ConcurrentTaskLimiter is missing");
        }
        return this.concurrentTaskLimiter;
    }

    @Override
    public String getId() {
        // The job id is the request context id, so it matches the id given to JobContext in
        // QueryPlannerJob.
        return  request.getRequestContext().getId();
    }

    public Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() { return listener; }

    @Override
    public final void run() {

        if (this.concurrentTaskLimiter == null) {
            throw new IllegalArgumentException("ConcurrentTaskLimiter is missing");
        }

        // PlannerJobBuilder calls markStart when it builds the job, so this call closes the
        // interval between building and running.
        jobReport.markEnd();
        // doExecute runs first so that any state it creates, such as QueryPlannerJob's
        // queryPlanner, exists before executeAsync uses it.
        doExecute();

        // close runs asynchronously on the executor after the future settles in either outcome.
        executeAsync().whenCompleteAsync(((r, t) -> close()), executorService);

    }


    protected abstract void doExecute();

    protected abstract CompletableFuture<?> executeAsync();

    @Override
    public abstract void close();
}
