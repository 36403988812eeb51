/*
 * Builds one job per planner request, attaches a task limiter, and either runs it at once or
 * admits it through a path capped at the configured number of concurrent jobs. Jobs over the cap
 * wait in a bounded queue that keeps the submitting thread context. Each job's listener is wrapped
 * so that a response or failure removes the job from the running map and starts the next queued
 * job. Every limiter built with a TaskLifecycleListener reports task starts and ends to
 * scheduler-wide counters, which stats() reports together with the running jobs' own task stats.
 * submitJob, tryRunJobNow, removeJob and clearQueue all synchronize on the scheduler, so admission
 * and release do not interleave.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerRequest2;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse2;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.planner.ref.ClosePitResponse;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.engine.async.AsyncTaskLimiter;
import io.siren.federate.core.planner.tasknode.job.AbstractPlannerJob;
import io.siren.federate.core.planner.tasknode.job.MultiSearchJob;
import io.siren.federate.core.planner.tasknode.job.SinglePlanJob;
import io.siren.federate.core.planner.execution.task.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskListener;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.util.concurrent.ConcurrentCollections;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.util.concurrent.WrappedRunnable;

/**
 * Manages the lifecycle of jobs.
 *
 * The scheduler uses
 * {@linkplain io.siren.federate.core.planner.PlannerSettings#PLANNER_MAX_CONCURRENT_REQUESTS}
 * to determine the maximum number of jobs to run concurrently. Jobs submitted
 * above this number are queued.
 */
public final class JobScheduler {
    private final ExecutorService executorService;
    private final OptimizerStatsCacheService planningService;
    private final EsContext esContext;
    private final Logger logger;

    /**
     * Read once at construction, so a later change to the setting does not affect this instance's
     * job cap.
     */
    private final int maxConcurrentJobs;

    /** Running jobs. */
    private final ConcurrentHashMap<String, Job> runningJobs;
    /** Queued jobs. */
    private final BlockingQueue<WrappedRunnable> pendingJobQueue;

    /**
     * Incremented by removeJob for every finished job, whether it succeeded or failed. Immediate
     * jobs count too, because their listeners are wrapped the same way.
     */
    private final AtomicLong completedJobCount;
    /** Maximum number of jobs executed concurrently. */
    private int peakJobCount;

    /** Total number of currently running stages tasks. */
    private final AtomicInteger activeTaskCount;

    /** Maximum number of stages tasks running concurrently. */
    private final AtomicInteger peakActiveTaskCount;

    /** Total number of completed stages tasks. */
    private final AtomicLong completedTaskCount;

    public JobScheduler(ExecutorService executorService, EsContext esContext, Logger logger) {
        this.executorService = executorService;
        this.planningService = esContext.getOptimizerStatsCache();
        this.esContext = esContext;
        this.logger = logger;
        maxConcurrentJobs = esContext.getClusterService().getClusterSettings().get(PlannerSettings.PLANNER_MAX_CONCURRENT_REQUESTS);
        runningJobs = new ConcurrentHashMap<>(maxConcurrentJobs);
        // SizeBlockingQueue bounds the pending jobs at PLANNER_MAX_QUEUED_REQUESTS. Its offer
        // returns false when the queue is full, and enqueueJob turns that into a rejection.
        pendingJobQueue = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(),
            esContext.getClusterService().getClusterSettings().get(PlannerSettings.PLANNER_MAX_QUEUED_REQUESTS));
        completedJobCount = new AtomicLong(0);
        activeTaskCount = new AtomicInteger(0);
        peakActiveTaskCount = new AtomicInteger(0);
        completedTaskCount = new AtomicLong(0);
    }

    public void executeRequest(PlannerRequest2 plannerRequest, PlannerTask task,
            ActionListener<PlannerResponse> listener) {
        PlannerJob<PlannerRequest2, PlannerResponse> job = new PlannerRequest2Job(plannerRequest,
                task,
                new ResponseListener<>(plannerRequest.getRequestContext().getJobId(), listener),
                executorService,
                planningService,
                esContext,
                logger);

        // IMMEDIATE jobs skip the job cap and the queue and get no per-task limit. Any other
        // priority goes through submitJob with a limiter sized by PLANNER_MAX_CONCURRENT_TASKS
        // that feeds the shared task counters.
        switch (job.getPriority()) {
            case IMMEDIATE:
                // Only install task listener in the submitJob path
                job.setLimiter(ConcurrentTaskLimiter.NO_LIMIT);
                runJob(job);
                break;
            default:
                job.setLimiter(
                    ConcurrentTaskLimiter.create(
                        esContext.getClusterService()
                            .getClusterSettings()
                            .get(PlannerSettings.PLANNER_MAX_CONCURRENT_TASKS)
                            .intValue(),
                        new TaskLifecycleListener()
                    )
                );
                submitJob(job);
        }
    }

    public void executeRequestAsync(PlannerRequest2 plannerRequest, PlannerTask task,
            ActionListener<PlannerResponse> listener) {
        AbstractPlannerJob<PlannerRequest2, PlannerResponse> job = new SinglePlanJob(plannerRequest,
                task,
                new ResponseListener<>(plannerRequest.getRequestContext().getJobId(), listener),
                executorService,
                esContext,
                logger);

        switch (job.getPriority()) {
            case IMMEDIATE:
                // Only install task listener in the submitJob path
                job.setLimiter(AsyncTaskLimiter.NO_LIMIT);
                runJob(job);
                break;
            default:
                job.setLimiter(
                    AsyncTaskLimiter.create(
                        esContext.getClusterService()
                            .getClusterSettings()
                            .get(PlannerSettings.PLANNER_MAX_CONCURRENT_TASKS)
                            .intValue(),
                        new TaskLifecycleListener()
                    )
                );
                submitJob(job);
        }
    }

    /**
     * Execute a fetch request
     */
    public void executeFetchRequest(MultiPlannerRequest plannerRequest, PlannerTask task,
            ActionListener<MultiPlannerResponse> listener) {
        MultiPlannerJob job = new MultiPlannerJob(plannerRequest,
                task,
                new ResponseListener<>(plannerRequest.getRequestContext().getJobId(), listener),
                executorService,
                planningService,
                esContext,
                logger);

        switch (job.getPriority()) {
            case IMMEDIATE:
                // A non-zero concurrency in the request gives even an immediate fetch job a
                // limiter of that size, and its tasks are then counted in the shared counters.
                // Zero means no limit.
                if (plannerRequest.getConcurrency() != 0) {
                    job.setLimiter(ConcurrentTaskLimiter.create(plannerRequest.getConcurrency(), new TaskLifecycleListener()));
                } else {
                    job.setLimiter(ConcurrentTaskLimiter.NO_LIMIT);
                }
                runJob(job);
                break;
            default:
                job.setLimiter(
                    ConcurrentTaskLimiter.create(
                        esContext.getClusterService()
                            .getClusterSettings()
                            .get(PlannerSettings.PLANNER_MAX_CONCURRENT_TASKS)
                            .intValue(),
                        new TaskLifecycleListener()
                    )
                );
                submitJob(job);
        }
    }

    /**
     * Execute a fetch request async
     */
    public void executeFetchRequestAsync(MultiPlannerRequest plannerRequest, PlannerTask task,
            ActionListener<MultiPlannerResponse> listener) {
        AbstractPlannerJob<MultiPlannerRequest, MultiPlannerResponse> job = new MultiSearchJob(plannerRequest,
                task,
                new ResponseListener<>(plannerRequest.getRequestContext().getJobId(), listener),
                executorService,
                esContext,
                logger);

        switch (job.getPriority()) {
            case IMMEDIATE:
                // Only install task listener in the submitJob path
                job.setLimiter(AsyncTaskLimiter.NO_LIMIT);
                runJob(job);
                break;
            default:
                job.setLimiter(
                    AsyncTaskLimiter.create(
                        esContext.getClusterService()
                            .getClusterSettings()
                            .get(PlannerSettings.PLANNER_MAX_CONCURRENT_TASKS)
                            .intValue(),
                        new TaskLifecycleListener()
                    )
                );
                submitJob(job);
        }
    }

    public void executeExplainRequest(PlannerRequest explainRequest, PlannerTask task,
            ActionListener<PlannerResponse2> listener) {
        PlannerExecutionJob job = new PlannerExecutionJob(explainRequest,
                task,
                new ResponseListener<>(explainRequest.getRequestContext().getJobId(), listener),
                executorService,
                planningService,
                esContext,
                logger);
        // Explain jobs run at once and without a task limit whatever their priority. Close-PIT
        // jobs are handled the same way below.
        job.setLimiter(ConcurrentTaskLimiter.NO_LIMIT);
        runJob(job);
    }

    public void executeClosePitRequest(ClosePitRequest closePitRequest, PlannerTask task,
            ActionListener<ClosePitResponse> listener) {
        ClosePitJob job = new ClosePitJob(closePitRequest,
                task,
                new ResponseListener<>(closePitRequest.getRequestContext().getJobId(), listener),
                executorService,
                planningService,
                esContext,
                logger);
        job.setLimiter(ConcurrentTaskLimiter.NO_LIMIT);
        runJob(job);
    }

    /**
     * Runs the job on the caller's thread without entering runningJobs. Its wrapped listener still
     * calls removeJob, so its completion is counted and can start a queued job.
     */
    private void runJob(final Job job) {
        job.run();
    }

    /**
     * Synchronized on the same monitor as removeJob, so the capacity check and the enqueue happen
     * as one step. Otherwise a job could be queued just after the last running job finished and
     * then wait with nothing left to start it.
     */
    private synchronized void submitJob(final Job job) {
        // If a job is rejected, then it can be enqueued.
        if (tryRunJobNow(job) == false) {
            enqueueJob(job);
        }
    }

    /**
     * Try to run a job immediately.
     *
     * @return {@code true} if job is running, {@code false} otherwise.
     */
    private synchronized boolean tryRunJobNow(final Job job) {
        if (runningJobs.size() < maxConcurrentJobs) {
            // The job is registered before run() so that, if it completes synchronously, the
            // reentrant removeJob call finds it and removes it. Registering afterwards would leave
            // a stale entry that holds a slot. Note that run() executes while the scheduler lock
            // is held.
            runningJobs.put(job.getJobId(), job);
            job.run();
            // The peak is sampled after run(), so a job that already finished inside run() is not
            // included in it.
            if (runningJobs.size() > peakJobCount) {
                peakJobCount = runningJobs.size();
            }
            return true;
        }
        return false;
    }

    /**
     * Enqueue a job.
     *
     * @throws java.util.concurrent.RejectedExecutionException if this task cannot be accepted for execution.
     */
    private void enqueueJob(final Job job) throws EsRejectedExecutionException {
        final ThreadContext threadContext = esContext.getThreadPool().getThreadContext();
        // preserveContext captures the submitting request's thread context, so the job runs under
        // it when it is dequeued. The cast relies on the result being a WrappedRunnable, which
        // runNextQueuedJob later unwraps.
        if (pendingJobQueue.offer((WrappedRunnable) threadContext.preserveContext(job)) == false) {
            // Thrown out through submitJob to the caller of the execute method.
            throw new EsRejectedExecutionException("rejected execution of job " + job.getJobId() + " on " + this);
        }
    }

    /**
     * Called once for each finished job. The counter is incremented even when the id was never in
     * runningJobs, as with immediate jobs.
     */
    private synchronized void removeJob(final String jobId) {
        runningJobs.remove(jobId);
        completedJobCount.incrementAndGet();
        runNextQueuedJob();
    }

    private void runNextQueuedJob() {
        // Starts at most one queued job per completion. The size check stops an immediate job's
        // completion from pushing the running count over the cap.
        if (runningJobs.size() < maxConcurrentJobs && pendingJobQueue.isEmpty() == false) {
            WrappedRunnable wrappedRunnable = pendingJobQueue.poll();
            final Job job = (Job)wrappedRunnable.unwrap();
            // Registered before running for the same reason as in tryRunJobNow. Running the
            // wrapper rather than the bare job restores the preserved thread context.
            runningJobs.put(job.getJobId(), job);
            wrappedRunnable.run();
            if (runningJobs.size() > peakJobCount) { peakJobCount = runningJobs.size(); }
        }
    }

    public synchronized void clearQueue() {
        // Drops every pending job. This method does not call the dropped jobs' listeners.
        pendingJobQueue.clear();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append('[');
        // Only a SizeBlockingQueue exposes a capacity, so any other queue prints just the class
        // name and an open bracket.
        if (pendingJobQueue instanceof SizeBlockingQueue<?> q) {
            b.append("queue capacity = ").append(q.capacity()).append(']');
        }
        return b.toString();
    }

    /**
     * Returns the scheduler statistics.
     */
    public SchedulerStats stats() {
        final List<SchedulerStats.TaskPoolStats> taskPoolStats = new ArrayList<>();
        // A parallelism threshold of Long.MAX_VALUE makes forEachValue run sequentially on the
        // calling thread, so adding to a plain ArrayList here does not race.
        runningJobs.forEachValue(Long.MAX_VALUE, (job) -> {
            taskPoolStats.add(
                new SchedulerStats.TaskPoolStats(
                    job.getTaskStats().getActiveCount(),
                    job.getTaskStats().getCompletedCount()
                )
            );
        });
        // This is the ceiling for limited jobs, using the task setting's current value: for
        // example, 4 jobs with 8 tasks each give 32 permits. Immediate jobs are not bounded by it.
        int taskPermits = maxConcurrentJobs * esContext.getClusterService()
            .getClusterSettings()
            .get(PlannerSettings.PLANNER_MAX_CONCURRENT_TASKS)
            .intValue();
        return new SchedulerStats(
            maxConcurrentJobs,
            pendingJobQueue.size(),
            peakJobCount,
            completedJobCount.get(),
            taskPermits,
            taskPoolStats,
            peakActiveTaskCount.get(),
            completedTaskCount.get()
        );
    }

    /**
     * Intercepts actions response to update running job status
     *
     * @param <Response> response from the job
     */
    private class ResponseListener<Response extends ActionResponse> implements ActionListener<Response> {
        private final ActionListener<Response> delegate;
        private final String jobId;

        private ResponseListener(final String jobId, final ActionListener<Response> listener) {
            this.jobId = jobId;
            this.delegate = listener;
        }

        /**
         * The delegate is notified first, then the response reference is released, then the job
         * slot is freed. The nested finally blocks still free the slot if the delegate or decRef
         * throws.
         */
        public void handleResponse(Response response) {
            try {
                this.delegate.onResponse(response);
            }
            finally {
                try {
                    response.decRef();
                } finally {
                    JobScheduler.this.removeJob(jobId);
                }
            }

        }

        @Override
        public void onFailure(Exception e) {
            try {
                this.delegate.onFailure(e);
            } finally {
                JobScheduler.this.removeJob(jobId);
            }
        }

        @Override
        public void onResponse(Response response) {
            handleResponse(response);
        }
    }

    /**
     * A new instance is made per limiter, but all of them update the scheduler's shared counters,
     * so the totals span every job that uses one.
     */
    public class TaskLifecycleListener implements TaskListener {
        @Override
        public void onTaskStart() {
            int currentActiveTasks = activeTaskCount.incrementAndGet();
            // Taking the max atomically keeps the peak from going down under concurrent starts. If
            // two threads see 3 and 4 active tasks, the peak ends at 4 in either order.
            peakActiveTaskCount.getAndUpdate(operand -> Math.max(currentActiveTasks, operand));
        }

        @Override
        public void onTaskEnd() {
            activeTaskCount.decrementAndGet();
            completedTaskCount.incrementAndGet();
        }
    }
}
