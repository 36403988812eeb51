/*
 * Runs planning jobs, capping how many non-immediate jobs are active at once and holding the
 * overflow in a bounded queue. execute wraps each request in a planning action whose listener is a
 * ReleasingListener. When that listener fires, release removes the job from activeJobs, counts it
 * as completed and starts the next queued job if a slot is free. Admission, release and queue
 * draining are all synchronized on this executor. Jobs given a ConcurrencyLimiter report task
 * starts and ends to a TaskStatsListener that updates shared atomic counters, and getStats gathers
 * these into a ThreadPoolStats.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.action.planner.CancellationToken;
import io.siren.federate.core.action.planner.ExcludedIndicesRequest;
import io.siren.federate.core.action.planner.ExplainResponse;
import io.siren.federate.core.action.planner.FederatedRequest;
import io.siren.federate.core.action.planner.MultiResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.task.ConcurrencyLimiter;
import io.siren.federate.core.planner.task.NoopConcurrencyLimiter;
import io.siren.federate.core.planner.task.TaskLifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.util.concurrent.ConcurrentCollections;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;

/**
 * Schedules planning jobs for execution.
 * Maintains an execution queue of a pre-defined length.
 *
 * Each execution can fork sub-tasks but we don't count these as concurrent job executions.
 * Sub-task execution is throttled separately by a limiter per job
 */
public final class JobExecutor {

    private final ExecutorService executorService;
    private final CacheService statsCacheService;
    private final PlannerContext plannerContext;
    private final Logger logger;

    private final int maxConcurrentJobs;
    private final ConcurrentHashMap<String, AbstractPlanningAction> activeJobs;
    private final BlockingQueue<AbstractPlanningAction> pendingJobs;
    private final AtomicLong completedJobs;
    /**
     * Only written inside synchronized methods. It holds the highest activeJobs size seen after a
     * job was admitted.
     */
    private int peakActiveJobs;

    // Task statistics, updated by the TaskStatsListener
    private final AtomicInteger activeTaskCount;
    private final AtomicInteger peakActiveTasks;
    private final AtomicLong completedTasks;

    public JobExecutor(ExecutorService executorService, CacheService optimizerStatsCacheService, PlannerContext esContext, Logger logger) {
        this.executorService = executorService;
        this.statsCacheService = optimizerStatsCacheService;
        this.plannerContext = esContext;
        this.logger = logger;

        // Read once here, so later changes to jobSize do not resize the executor. tasksPerJobSize,
        // by contrast, is read again on every execute and getStats call.
        this.maxConcurrentJobs = esContext.getClusterService().getClusterSettings().get(PlannerSettings.jobSize);
        this.activeJobs = new ConcurrentHashMap<>(maxConcurrentJobs);
        // SizeBlockingQueue caps an unbounded concurrent queue at jobQueueSize, read once. When
        // the queue is full, offer returns false, which enqueue turns into a rejection.
        this.pendingJobs = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(), esContext.getClusterService().getClusterSettings().get(PlannerSettings.jobQueueSize));
        this.completedJobs = new AtomicLong(0);

        this.activeTaskCount = new AtomicInteger(0);
        this.peakActiveTasks = new AtomicInteger(0);
        this.completedTasks = new AtomicLong(0);
    }

    /**
     * IMMEDIATE jobs skip the slot limit, the queue and any task limit. Other jobs get
     * tasksPerJobSize task permits and wait for one of maxConcurrentJobs slots. Both kinds are
     * wrapped in ReleasingListener, so immediate jobs also add to completedJobs and can start a
     * pending job when a slot is free.
     */
    public void execute(FederatedRequest plannerRequest, CancellationToken task, ActionListener<ExplainResponse> listener) {
        AbstractPlanningAction job = new SearchPlanningAction(
            plannerRequest, task, new ReleasingListener<>(plannerRequest.getContext().getJobId(), listener),
            executorService,
            statsCacheService,
            plannerContext,
            logger
        );

        switch (job.getPriority()) {
            case IMMEDIATE:
                job.setConcurrentTaskLimiter(new NoopConcurrencyLimiter());
                runImmediately(job);
                break;
            default:
                job.setConcurrentTaskLimiter(
                    new ConcurrencyLimiter(plannerContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize), new TaskStatsListener())
                );
                startOrQueue(job);
        }
    }

    public void execute(ExcludedIndicesRequest plannerRequest, CancellationToken task, ActionListener<MultiResponse> listener) {
        final AbstractPlanningAction job = new MultiSearchPlanningAction(plannerRequest, task,
            new ReleasingListener<>(plannerRequest.getContext().getJobId(), listener),
            executorService,
            statsCacheService,
            plannerContext,
            logger);

        // Immediate multi-search jobs can still be throttled by the request itself. A non-zero
        // concurrency gets a ConcurrencyLimiter of that size, and zero selects the
        // NoopConcurrencyLimiter.
        switch (job.getPriority()) {
            case IMMEDIATE:
                if (plannerRequest.getConcurrency() != 0)
                    job.setConcurrentTaskLimiter(new ConcurrencyLimiter(plannerRequest.getConcurrency(), new TaskStatsListener()));
                else
                    job.setConcurrentTaskLimiter(new NoopConcurrencyLimiter());
                runImmediately(job);
                break;
            default:
                job.setConcurrentTaskLimiter(new ConcurrencyLimiter(plannerContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize), new TaskStatsListener()));
                startOrQueue(job);
        }
    }

    private void runImmediately(AbstractPlanningAction job) {
        job.run();
    }

    /**
     * tryStart and enqueue run under one lock. Otherwise a release could free a slot between a
     * failed tryStart and the enqueue, leaving the job queued while a slot sits idle until the
     * next release.
     */
    private synchronized void startOrQueue(AbstractPlanningAction job) {
        if (tryStart(job) == false) {
            enqueue(job);
        }
    }

    private synchronized boolean tryStart(AbstractPlanningAction job) {
        if (activeJobs.size() < maxConcurrentJobs) {
            // The job is registered before run because run may finish the job and call release on
            // this same thread. The monitor is reentrant, so that nested release goes ahead inside
            // this block.
            activeJobs.put(job.describe(), job);
            job.run();
            if (activeJobs.size() > peakActiveJobs) {
                peakActiveJobs = activeJobs.size();
            }
            return true;
        } else {
            return false;
        }
    }

    private void enqueue(AbstractPlanningAction job) {
        if (!pendingJobs.offer(job)) {
            // The exception propagates out of execute to its caller, and the job never runs.
            throw new EsRejectedExecutionException("rejected execution of job " + job.describe() + " on " + this);
        }
    }

    private synchronized void release(String jobId) {
        activeJobs.remove(jobId);
        completedJobs.incrementAndGet();
        startNextPending();
    }

    private void startNextPending() {
        // Checking size and then polling is consistent only because every caller holds this
        // executor's lock. enqueue is reached only through synchronized startOrQueue, and
        // clearPending is synchronized too.
        if (activeJobs.size() < maxConcurrentJobs && pendingJobs.size() > 0) {
            AbstractPlanningAction job = pendingJobs.poll(); // should never be null since we check size() > 0
            activeJobs.put(job.describe(), job);
            job.run();
            if (activeJobs.size() > peakActiveJobs) {
                peakActiveJobs = activeJobs.size();
            }
        }
    }

    /**
     * Removes all pending jobs from the queue
     */
    public synchronized void clearPending() {
        // Cleared jobs are never run, and this class does not notify their listeners.
        pendingJobs.clear();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append('[');
        // The constructor always builds a SizeBlockingQueue, so the output reads like
        // "JobExecutor[queue capacity = 100]" for a capacity of 100.
        if (pendingJobs instanceof SizeBlockingQueue) {
            @SuppressWarnings("rawtypes")
            SizeBlockingQueue q = (SizeBlockingQueue) pendingJobs;
            b.append("queue capacity = ").append(q.capacity()).append(']');
        }
        return b.toString();
    }

    public ThreadPoolStats getStats() {
        List<ThreadPoolStats.TaskPoolStats> taskPoolStatsList = new ArrayList<>();
        // A parallelism threshold of Long.MAX_VALUE makes ConcurrentHashMap walk the map on the
        // calling thread, so the plain ArrayList is filled by one thread. Each active job adds one
        // entry from its task limiter's queue length and in-use count.
        activeJobs.forEachValue(Long.MAX_VALUE,
            jobRunnable -> taskPoolStatsList.add(new ThreadPoolStats.TaskPoolStats(jobRunnable.createTaskNode.getQueueLength(), jobRunnable.createTaskNode.getInUse()))
        );

        // Uses the current tasksPerJobSize with the fixed job count. For example, 8 jobs and 4
        // tasks per job give 32 task permits.
        int taskPermits = maxConcurrentJobs * plannerContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize);
        return new ThreadPoolStats(maxConcurrentJobs, pendingJobs.size(), peakActiveJobs, completedJobs.get(), taskPermits, taskPoolStatsList, peakActiveTasks.get(), completedTasks.get());
    }

    /**
     * Ties a job's completion to its slot by calling release after the caller's listener runs,
     * whether it succeeds or fails.
     */
    private class ReleasingListener<Response> implements ActionListener<Response> {

        private final String jobId;
        private final ActionListener<Response> listener;

        private ReleasingListener(String jobId, ActionListener<Response> listener) {
            this.jobId = jobId;
            this.listener = listener;
        }

        @Override
        public void onResponse(Response response) {
            try {
                // release sits in finally so the slot is freed even if the wrapped listener
                // throws. The exception still propagates after release.
                listener.onResponse(response);
            } finally {
                JobExecutor.this.release(jobId);
            }
        }

        @Override
        public void onFailure(Exception e) {
            try {
                listener.onFailure(e);
            } finally {
                JobExecutor.this.release(jobId);
            }
        }
    }

    /**
     * Class used to extract statistics
     */
    public class TaskStatsListener implements TaskLifecycle {

        /**
         * getAndUpdate retries its compare-and-set, so concurrent starts keep the highest count.
         * For example, if starts reaching 3 and 4 race, the peak ends at 4 or more, whatever order
         * they land in.
         */
        @Override
        public void onStart() {
            int currentActiveTasks = activeTaskCount.incrementAndGet();
            peakActiveTasks.getAndUpdate(operand -> {
                if (currentActiveTasks > operand)
                    return currentActiveTasks;
                else
                    return operand;
            });
        }

        @Override
        public void onEnd() {
            // The peak is left unchanged on purpose. completedTasks only grows and counts every
            // task that has ended since the executor was built.
            activeTaskCount.decrementAndGet();
            completedTasks.incrementAndGet();
        }
    }
}
