/*
 * Admits planner, explain and close-pit requests as jobs and bounds how many run at once. Each
 * submit method wraps the caller's listener in JobActionListener, gives the job a task limiter,
 * then dispatches by priority. IMMEDIATE jobs run straight away outside any limit. NORMAL jobs
 * take one of concurrencyLimit slots or wait in a bounded queue. When a job's listener completes
 * or fails, onJobFinished frees its slot and starts the next queued job; ActiveTaskTracker counts
 * task starts and ends across all jobs, and getStats reports these counters.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.ExplainResponse;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitRequest;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitResponse;
import io.siren.federate.core.action.planner.ref.ClosePitReferenceRequest;
import io.siren.federate.core.action.planner.ref.ClosePitReferenceResponse;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.response.TaskNodeExecutor;
import io.siren.federate.core.planner.aqp.job.PitRequestRouter;
import io.siren.federate.core.planner.aqp.job.PlannerJobBuilder;
import io.siren.federate.core.planner.aqp.response.job.PlannerQueryJob;
import io.siren.federate.core.planner.aqp.pit.paging.ClosePitJob;
import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskObserver;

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
import org.elasticsearch.tasks.CancellableTask;

public final class PlannerJobScheduler {

    private final ExecutorService executor;
    private final PlannerServices esContext;
    private final Logger logger;
    private final OptimizerStatsCache planner;
    /**
     * Bounded by the job pool queue size setting; offer returns false instead of blocking when it
     * is full.
     */
    private final BlockingQueue<WrappedRunnable> pendingQueue;
    /**
     * Read once at construction from the job pool size setting, so later changes to that setting
     * do not resize this scheduler.
     */
    private final int concurrencyLimit;
    /**
     * Holds only NORMAL jobs that occupy a slot, keyed by job id; IMMEDIATE jobs never enter it.
     */
    private final ConcurrentHashMap<String, PlannerJob> runningJobs;
    /**
     * Counts IMMEDIATE jobs too, since their listeners also call onJobFinished.
     */
    private final AtomicLong completedCount;
    /**
     * Written only inside synchronized methods: tryRunImmediately, and runNextQueued through its
     * synchronized callers.
     */
    private int largestRunning;
    /**
     * Shared by every ActiveTaskTracker instance, so these counters cover the tasks of all jobs
     * together.
     */
    private final AtomicInteger activeTasks;
    private final AtomicInteger largestActiveTasks;
    private final AtomicLong completedTasks;

    public PlannerJobScheduler(ExecutorService executorService,
                               PlannerServices esContext, Logger logger) {
        this.executor = executorService;
        this.planner = esContext.getStatsCacheService();
        this.esContext = esContext;
        this.logger = logger;
        this.concurrencyLimit = esContext.getClusterService().getClusterSettings().get(PlannerSettings.jobPoolSize);
        this.runningJobs = new ConcurrentHashMap<>(concurrencyLimit);
        this.pendingQueue = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(),
                esContext.getClusterService().getClusterSettings().get(PlannerSettings.jobPoolQueueSize));
        this.completedCount = new AtomicLong(0);
        this.activeTasks = new AtomicInteger(0);
        this.largestActiveTasks = new AtomicInteger(0);
        this.completedTasks = new AtomicLong(0);
    }

    public void submitPlannerRequest(SinglePlannerRequest plannerRequest, CancellableTask task, ActionListener<PlannerResponse> listener) {
        JobBase<SinglePlannerRequest, PlannerResponse> job = new PlannerRequestJob(plannerRequest, task, new JobActionListener<>(plannerRequest.getContext().getJobId(), listener), executor, planner, esContext, logger);
        submitTaskJob(job);
    }

    public void submitBuiltPlannerRequest(SinglePlannerRequest plannerRequest, CancellableTask task, ActionListener<PlannerResponse> listener) {
        PlannerQueryJob<SinglePlannerRequest, PlannerResponse> job = ((PitRequestRouter) ((PitRequestRouter)
            new PitRequestRouter(plannerRequest)
                .setTask(task))
                .setListener(new JobActionListener(plannerRequest.getContext().getJobId(), listener))
                .setExecutorService(executor)
                .setEsContext(esContext)
                .setLogger(logger))
                .build();
        submitJob(job);
    }

    public void submitMultiPlannerRequest(MultiPlannerRequest plannerRequest, CancellableTask task, ActionListener<MultiPlannerResponse> listener) {
        MultiPlannerRequestJob job = new MultiPlannerRequestJob(plannerRequest, task, new JobActionListener<>(plannerRequest.getContext().getJobId(), listener), executor, planner, esContext, logger);
        submitTaskJob(job);
    }

    public void submitBuiltMultiPlannerRequest(MultiPlannerRequest plannerRequest, CancellableTask task, ActionListener<MultiPlannerResponse> listener) {
        PlannerQueryJob<MultiPlannerRequest, MultiPlannerResponse> job = ((PlannerJobBuilder) ((PlannerJobBuilder)
            new PlannerJobBuilder(plannerRequest)
                .setTask(task))
                .setListener(new JobActionListener(plannerRequest.getContext().getJobId(), listener))
                .setExecutorService(executor)
                .setEsContext(esContext)
                .setLogger(logger))
                .build();
        submitJob(job);
    }

    public void submitExplain(PlannerRequest explainRequest, CancellableTask task, ActionListener<ExplainResponse> listener) {
        ExplainJob job = new ExplainJob(explainRequest, task, new JobActionListener<>(explainRequest.getContext().getJobId(), listener), executor, planner, esContext, logger);
        submitTaskJob(job);
    }

    public void submitClosePitRequest(ClosePitReferenceRequest closePitRequest, CancellableTask task, ActionListener<ClosePitReferenceResponse> listener) {
        ClosePitReferenceJob job = new ClosePitReferenceJob(closePitRequest, task, new JobActionListener<>(closePitRequest.getContext().getJobId(), listener), executor, planner, esContext, logger);
        submitTaskJob(job);
    }

    public void submitClosePit(ClosePitRequest closePitRequest, CancellableTask task, ActionListener<ClosePitResponse> listener) {
        ClosePitJob job = new ClosePitJob(closePitRequest, new RequestTimings(1), task, new JobActionListener<>(closePitRequest.getContext().getJobId(), listener), executor, esContext, logger);
        submitJob(job);
    }

    /**
     * The limiter is set before the job is run or queued, so a queued job already carries it when
     * it starts. IMMEDIATE gets a no-op limiter; NORMAL gets one sized by the tasks-per-job
     * setting, read on each call. Any other Priority, such as HIGH or LOW, throws
     * PlannerException.
     */
    private void submitJob(PlannerQueryJob<? extends PlannerRequestHolder<?>, ? extends ActionResponse> job) {
        switch (job.getPriority()) {
            case IMMEDIATE -> {
                job.setConcurrentTaskLimiter(TaskNodeExecutor.NO_OP);
                runJob(job);
            }
            case NORMAL -> {
                job.setConcurrentTaskLimiter(TaskNodeExecutor.create(esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize), new ActiveTaskTracker()));
                if (tryRunImmediately(job) == false) {
                    enqueueJob(job);
                }
            }
            default -> throw new PlannerException("Unsupported job priority [%s]", job.getPriority());
        }
    }

    private void submitTaskJob(JobBase<? extends PlannerRequestHolder<?>, ? extends ActionResponse> job) {
        switch (job.getPriority()) {
            case IMMEDIATE -> {
                // Only a MultiPlannerRequestJob can bring its own cap: maxConcurrentTasks 4 gives
                // a limiter of 4, 0 gives UNLIMITED, and every other job type is unlimited.
                job.setTaskLimiter(switch (job) {
                    case MultiPlannerRequestJob multiPlannerRequestJob -> multiPlannerRequestJob.getRequest().getMaxConcurrentTasks() != 0 ?
                            TaskLimiter.create(multiPlannerRequestJob.getRequest().getMaxConcurrentTasks(), new ActiveTaskTracker()) :
                            TaskLimiter.UNLIMITED;
                    default -> TaskLimiter.UNLIMITED;
                });
                runJob(job);
            }
            case NORMAL -> {
                job.setTaskLimiter(TaskLimiter.create(esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize), new ActiveTaskTracker()));
                if (tryRunImmediately(job) == false) {
                    enqueueJob(job);
                }
            }
            default -> throw new PlannerException("Unsupported job priority [%s]", job.getPriority());
        }
    }

    /**
     * Calls run() directly on the submitting thread, bypassing the slot count and the queue.
     */
    private void runJob(PlannerJob job) {
        job.run();
    }

    /**
     * Synchronized with enqueueJob and onJobFinished so the size check and the insert cannot
     * interleave. The job is registered before run(), so it holds its slot even if it finishes on
     * this thread, where onJobFinished re-enters the monitor as Java allows. Example: limit 2 with
     * a and b running gives 2 < 2 false, so the caller queues the job.
     */
    private synchronized boolean tryRunImmediately(PlannerJob job) {
        if (runningJobs.size() < this.concurrencyLimit) {
            runningJobs.put(job.getId(), job);
            job.run();
            if (runningJobs.size() > largestRunning) {
                largestRunning = runningJobs.size();
            }
            return true;
        }
        return false;
    }

    private synchronized void enqueueJob(PlannerJob job) {
        final ThreadContext threadContext = esContext.getThreadPool().getThreadContext();
        // preserveContext wraps the job so it later runs with the submitter's thread context, and
        // runNextQueued unwraps that wrapper. When the queue is full the exception, whose message
        // shows the capacity through toString, goes to the caller of the submit method.
        if (pendingQueue.offer((WrappedRunnable) threadContext.preserveContext(job)) == false) {
            throw new EsRejectedExecutionException("rejected execution of job " + job.getId() + " on " + this);
        }
        // The running jobs may all have finished since the failed check; a free slot runs it now.
        runNextQueued();
    }

    private synchronized void onJobFinished(String jobId) {
        // Removing an absent id, as for an IMMEDIATE job, changes nothing, but the job still
        // counts as completed.
        runningJobs.remove(jobId);
        completedCount.incrementAndGet();
        runNextQueued();
    }

    /**
     * Starts at most one job per call, matching one slot freed per finish. Example: limit 2, b
     * still running and queue [c, d] after a finishes; c starts and d waits for the next finish.
     */
    private void runNextQueued() {
        // A queued job starts only in a free slot; an immediate job's end frees none.
        if (runningJobs.size() >= this.concurrencyLimit || pendingQueue.isEmpty()) {
            return;
        }
        // Only called from onJobFinished and enqueueJob, under the scheduler's lock.
        final WrappedRunnable wrappedRunnable = pendingQueue.poll();
        final PlannerJob job = (PlannerJob) wrappedRunnable.unwrap();
        runningJobs.put(job.getId(), job);
        // Runs the wrapper rather than the unwrapped job, so the preserved thread context is
        // restored.
        wrappedRunnable.run();
        if (runningJobs.size() > largestRunning) {
            largestRunning = runningJobs.size();
        }
    }

    /**
     * Drops every queued job; this method runs none of them and calls no listener.
     */
    public synchronized void clearQueue() {
        pendingQueue.clear();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append('[');
        if (pendingQueue instanceof SizeBlockingQueue) {
            @SuppressWarnings("rawtypes")
            SizeBlockingQueue queue = (SizeBlockingQueue) pendingQueue;
            b.append("queue capacity = ").append(queue.capacity()).append(']');
        }
        return b.toString();
    }

    /**
     * One PoolStats per running NORMAL job, taken from its DispatchMonitor; taskPermits is slots
     * times tasks per job, e.g. 4 slots and 8 tasks give 32.
     */
    public ThreadPoolStats getStats() {
        List<ThreadPoolStats.PoolStats> taskPoolStatsList = new ArrayList<>();
        runningJobs.forEachValue(Long.MAX_VALUE, job -> taskPoolStatsList.add(new ThreadPoolStats.PoolStats(job.getPhysicalPlan().queuedCount(), job.getPhysicalPlan().activeCount())));
        int taskPermits = concurrencyLimit * esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize);
        return new ThreadPoolStats(concurrencyLimit, pendingQueue.size(),
                largestRunning, completedCount.get(),
                taskPermits, taskPoolStatsList,
                largestActiveTasks.get(), completedTasks.get());
    }

    /**
     * JobActionListener wraps the listener for a planner job in order to schedule the next queued
     * job after one of the running jobs is finished.
     */
    private class JobActionListener<Response extends ActionResponse> implements ActionListener<Response> {
        private final String jobId;
        private final ActionListener<Response> listener;

        private JobActionListener(final String jobId, final ActionListener<Response> listener) {
            this.jobId = jobId;
            this.listener = listener;
        }

        /**
         * The finally block frees the slot even when the wrapped listener throws, so a failing
         * callback cannot keep a running entry.
         */
        public void complete(Response response) {
            try {
                listener.onResponse(response);
            } finally {
                onJobFinished(jobId);
            }
        }

        @Override
        public void onFailure(Exception e) {
            try {
                listener.onFailure(e);
            } finally {
                onJobFinished(jobId);
            }
        }

        @Override
        public void onResponse(Object o) {
            complete((Response) o);
        }
    }

    /**
     * A new tracker is made for each limiter, but every tracker updates the scheduler's shared
     * counters.
     */
    public class ActiveTaskTracker implements TaskObserver {

        @Override
        public void onTaskStart() {
            int updatedTasks = activeTasks.incrementAndGet();
            // getAndUpdate keeps the maximum when several threads start tasks at once; e.g. stored
            // 5 and new count 7 stores 7.
            largestActiveTasks.getAndUpdate(operand -> Math.max(updatedTasks, operand));
        }

        @Override
        public void onTaskEnd() {
            activeTasks.decrementAndGet();
            completedTasks.incrementAndGet();
        }
    }
}
