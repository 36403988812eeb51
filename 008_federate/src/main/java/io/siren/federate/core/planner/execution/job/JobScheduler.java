/*
 * Builds one job per planner, search, explain or close-PIT request, gives it a per-job task
 * limiter, and then either runs it at once or sends it through bounded admission. Explain and
 * close-PIT jobs run at once, and so do jobs with IMMEDIATE priority; these run on the caller's
 * thread and take no slot. Other jobs take one of maxConcurrentJobs slots in runningJobs or wait
 * in a size-bounded queue. Each job's listener is wrapped so that completion, whether success or
 * failure, frees its slot and starts at most one queued job. The TaskPermitListener instances
 * handed to the limiters update shared atomic task counters, which getStats reports together with
 * the job counters.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.ExplainRequest;
import io.siren.federate.core.action.planner.ExplainResponse;
import io.siren.federate.core.action.planner.MultiPlannerRequest;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.planner.ref.ClosePitResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.report.RequestExecutor;
import io.siren.federate.core.planner.job.search.ExecutePlannerJob;
import io.siren.federate.core.planner.job.search.SearchPlannerJob;
import io.siren.federate.core.planner.execution.task.ConcurrentTaskLimiter;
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

/**
 * A job runner that schedules incoming jobs according to their priority,
 * queueing them when too many jobs are running.
 */
public final class JobScheduler {
    /**
     * Handed to every job it builds; the scheduler itself never submits work to it.
     */
    private final ExecutorService executor;
    /**
     * Stats cache service taken from the context and passed to the synchronous job types;
     * ExecutePlannerJob and SearchPlannerJob are not given it.
     */
    private final OptimizerCacheService planner;
    private final PlannerContext esContext;
    private final Logger logger;
    /**
     * Read once from poolJobSize when the scheduler is built and kept final, so later changes to
     * that setting do not change this instance's slot count.
     */
    private final int maxConcurrentJobs;
    /**
     * Keyed by job id and filled only for dispatched (non-IMMEDIATE) jobs; its size is the number
     * of occupied slots.
     */
    private final ConcurrentHashMap<String, Job> runningJobs;
    /**
     * Holds jobs wrapped with the submitter's thread context, waiting for a free slot.
     */
    private final BlockingQueue<WrappedRunnable> queue;
    private final AtomicLong completedCount;
    /**
     * High-water mark of runningJobs.size(); it is a plain int written only under this scheduler's
     * monitor, in tryRunJob and in runNextQueued, which is reached only from synchronized
     * onJobFinished.
     */
    private int largestRunning;
    /**
     * These three counters are shared by every TaskPermitListener this scheduler creates, so they
     * total tasks across all jobs.
     */
    private final AtomicInteger activeTasks;
    private final AtomicInteger largestActiveTasks;
    private final AtomicLong completedTasks;

    public JobScheduler(ExecutorService executorService, PlannerContext esContext, Logger logger) {
        this.executor = executorService;
        this.planner = esContext.getStatsCacheService();
        this.esContext = esContext;
        this.logger = logger;
        this.maxConcurrentJobs = esContext.getClusterService().getClusterSettings().get(PlannerSettings.poolJobSize);
        this.runningJobs = new ConcurrentHashMap<>(maxConcurrentJobs);
        // SizeBlockingQueue wraps an unbounded queue and refuses offers once its size reaches the
        // poolJobQueueSize capacity, which enqueueJob turns into a rejection.
        this.queue = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(),
                esContext.getClusterService().getClusterSettings().get(PlannerSettings.poolJobQueueSize));
        this.completedCount = new AtomicLong(0);
        this.activeTasks = new AtomicInteger(0);
        this.largestActiveTasks = new AtomicInteger(0);
        this.completedTasks = new AtomicLong(0);
    }

    public void submitPlannerRequest(SinglePlannerRequest plannerRequest,
                                     CancellableTask2 task,
                                     ActionListener<PlannerResponse> actionListener) {
        // Freeing the slot relies on job.getId() equalling the request context's job id that the
        // JobListener carries, because runningJobs is keyed by the first and cleared by the
        // second.
        final PlannerJob<SinglePlannerRequest, PlannerResponse> job = new PlannerRequestJob(
                plannerRequest,
                task,
                new JobListener<>(plannerRequest.getRequestContext().getJobId(), actionListener),
                executor,
                this.planner,
                esContext,
                logger
        );
        // IMMEDIATE jobs skip both the slot limit and the per-job task limit; every other priority
        // is admitted through dispatchJob.
        switch (job.getPriority()) {
            case IMMEDIATE:
                //run immediately
                job.setTaskLimiter(ConcurrentTaskLimiter.passThrough);
                runJob(job);
                break;
            default:
                // limit the concurrent tasks of the job.
                job.setTaskLimiter(ConcurrentTaskLimiter.create(
                        esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize),
                        new TaskPermitListener()));
                dispatchJob(job);
        }
    }

    /**
     * Same routing as submitPlannerRequest, but it builds an ExecutePlannerJob and uses
     * RequestExecutor limiters in place of ConcurrentTaskLimiter.
     */
    public void submitPlannerRequestAsync(SinglePlannerRequest plannerRequest,
                                          CancellableTask2 task,
                                          ActionListener<PlannerResponse> actionListener) {
        final io.siren.federate.core.planner.job.search.PlannerJob<SinglePlannerRequest, PlannerResponse> job = new ExecutePlannerJob(
                plannerRequest,
                task,
                new JobListener<>(plannerRequest.getRequestContext().getJobId(), actionListener),
                executor,
                this.esContext,
                logger
        );
        switch (job.getPriority()) {
            case IMMEDIATE:
                //run immediately
                job.setTaskLimiter(RequestExecutor.DEFAULT);
                runJob(job);
                break;
            default:
                // limit the concurrent tasks of the job.
                job.setTaskLimiter(RequestExecutor.create(
                        esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize),
                        new TaskPermitListener()));
                dispatchJob(job);
        }
    }

    public void submitSearchRequest(MultiPlannerRequest plannerRequest, CancellableTask2 task,
                                    ActionListener<MultiPlannerResponse> actionListener) {
        // The cast to PlannerRequest is what gives access to getRequestContext for the job id.
        final SearchRequestJob job = new SearchRequestJob(
                plannerRequest,
                task,
                new JobListener<>(((PlannerRequest) plannerRequest).getRequestContext().getJobId(), actionListener),
                executor,
                this.planner,
                esContext,
                logger
        );
        switch (job.getPriority()) {
            case IMMEDIATE:
                //run immediately
                if (plannerRequest.getTaskLimit() != 0) {
                    job.setTaskLimiter(ConcurrentTaskLimiter.create(plannerRequest.getTaskLimit(), new TaskPermitListener()));
                } else {
                    job.setTaskLimiter(ConcurrentTaskLimiter.passThrough);
                }
                runJob(job);
                break;
            default:
                // limit the concurrent tasks of the job.
                job.setTaskLimiter(ConcurrentTaskLimiter.create(
                        esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize),
                        new TaskPermitListener()));
                dispatchJob(job);
        }
    }

    public void submitSearchRequestAsync(MultiPlannerRequest plannerRequest,
                                         CancellableTask2 task,
                                         ActionListener<MultiPlannerResponse> actionListener) {
        // Async search variant: a SearchPlannerJob with RequestExecutor limiters, routed the same
        // way.
        final io.siren.federate.core.planner.job.search.PlannerJob<MultiPlannerRequest, MultiPlannerResponse> job = new SearchPlannerJob(
                plannerRequest,
                task,
                new JobListener<>(((PlannerRequest) plannerRequest).getRequestContext().getJobId(), actionListener),
                executor,
                this.esContext,
                logger
        );
        switch (job.getPriority()) {
            case IMMEDIATE:
                //run immediately
                job.setTaskLimiter(RequestExecutor.DEFAULT);
                runJob(job);
                break;
            default:
                // limit the concurrent tasks of the job.
                job.setTaskLimiter(RequestExecutor.create(
                        esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize),
                        new TaskPermitListener()));
                dispatchJob(job);
        }
    }

    public void explain(ExplainRequest explainRequest, CancellableTask2 task,
                        ActionListener<ExplainResponse> actionListener) {
        // Explain ignores priority; it always runs on the caller's thread without a slot.
        final PlanExplainer job = new PlanExplainer(
                explainRequest,
                task,
                new JobListener<>(explainRequest.getRequestContext().getJobId(), actionListener),
                executor,
                this.planner,
                esContext,
                logger
        );
        // run explain immediately, bypassing the queue
        job.setTaskLimiter(ConcurrentTaskLimiter.passThrough);
        runJob(job);
    }

    public void closePit(ClosePitRequest closePitRequest,
                         CancellableTask2 task,
                         ActionListener<ClosePitResponse> actionListener) {
        // Closing a PIT also always bypasses admission, so it cannot wait behind the jobs still
        // using that PIT.
        final ClosePitJob job = new ClosePitJob(
                closePitRequest,
                task,
                new JobListener<>(closePitRequest.getRequestContext().getJobId(), actionListener),
                executor,
                this.planner,
                esContext,
                logger
        );

        // run job immediately, bypassing the queue
        job.setTaskLimiter(ConcurrentTaskLimiter.passThrough);
        runJob(job);
    }

    /**
     * Runs on the calling thread and never enters runningJobs; the job's end still passes through
     * onJobFinished, where the remove finds nothing.
     */
    private void runJob(Job job) {
        job.run();
    }

    /**
     * Synchronized so that the slot check and the enqueue happen atomically with respect to
     * onJobFinished; otherwise a job could be queued just after the last running job freed its
     * slot, and then wait for an unrelated finish.
     */
    private synchronized void dispatchJob(Job job) {
        if (!tryRunJob(job)) {
            enqueueJob(job);
        }
    }

    private synchronized boolean tryRunJob(Job job) {
        if (runningJobs.size() < maxConcurrentJobs) {
            // The put comes before run so that a job finishing synchronously inside run, which
            // re-enters onJobFinished on the same thread, removes an entry that already exists and
            // does not leave a stale slot.
            runningJobs.put(job.getId(), job);
            job.run();
            if (runningJobs.size() > largestRunning) {
                largestRunning = runningJobs.size();
            }
            return true;
        }
        return false;
    }

    private void enqueueJob(Job job) {
        ThreadContext threadContext = esContext.getThreadPool().getThreadContext();
        // preserveContext captures the submitter's thread context, so the job later runs with it
        // even when started from another job's completion thread.
        Runnable wrappedRunnable = threadContext.preserveContext(job);
        // The cast relies on the context wrapper being a WrappedRunnable, so runNextQueued can
        // unwrap the Job. When the queue is full, the exception is thrown to the submitter.
        if (!queue.offer((WrappedRunnable) wrappedRunnable)) {
            throw new EsRejectedExecutionException("rejected execution of job " + job.getId() + " on " + this);
        }
    }

    /**
     * Reached from JobListener for every job, so it counts IMMEDIATE, explain and close-PIT jobs
     * in completedCount as well.
     */
    private synchronized void onJobFinished(String jobId) {
        runningJobs.remove(jobId);
        completedCount.incrementAndGet();
        runNextQueued();
    }

    /**
     * Starts at most one queued job per finish, and the caller holds the monitor. Example: with 2
     * slots both busy and 3 jobs queued, one finish drops the size to 1, one queued job starts,
     * and the size returns to 2 with 2 still queued.
     */
    private void runNextQueued() {
        if (runningJobs.size() < maxConcurrentJobs && !queue.isEmpty()) {
            // A queued job starts only in a free slot; an immediate job's end frees none.
            WrappedRunnable wrappedRunnable = queue.poll();
            // unwrap yields the Job that was given to preserveContext in enqueueJob.
            Job job = (Job) wrappedRunnable.unwrap();

            // Registered before running, for the same synchronous-completion reason as in
            // tryRunJob.
            runningJobs.put(job.getId(), job);
            // Runs the wrapper rather than the job so that the captured thread context is restored
            // for its run.
            wrappedRunnable.run();
            if (runningJobs.size() > largestRunning) {
                largestRunning = runningJobs.size();
            }
        }
    }

    /**
     * Queued jobs are discarded without ever running; running jobs are left untouched.
     */
    public synchronized void clearQueue() {
        queue.clear();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append('[');
        // The field is only ever assigned a SizeBlockingQueue, so this check just guards the cast
        // that reads its capacity.
        if (queue instanceof SizeBlockingQueue) {
            SizeBlockingQueue<?> jobQueue = (SizeBlockingQueue<?>) queue;
            builder.append("queue capacity = ")
                    .append(jobQueue.capacity())
                    .append(']');
        }
        return builder.toString();
    }

    /**
     * Builds one PoolStats per slotted job, mapping its monitor's pending count to the queue
     * figure and its running count to the active figure; IMMEDIATE jobs do not appear.
     */
    public ThreadPoolStats getStats() {
        List<ThreadPoolStats.PoolStats> taskPoolStatsList = new ArrayList<>();
        // A parallelism threshold of Long.MAX_VALUE makes the traversal sequential, so the
        // ArrayList is filled by this thread only.
        runningJobs.forEachValue(Long.MAX_VALUE, job -> taskPoolStatsList.add(new ThreadPoolStats.PoolStats(
                job.getResourceUsage().getPendingCount(),
                job.getResourceUsage().getRunningCount()
        )));

        // Total task capacity across slots, e.g. 4 job slots × 8 tasks per job = 32.
        int taskPermits = maxConcurrentJobs * esContext.getClusterService().getClusterSettings().get(PlannerSettings.tasksPerJobSize);
        return new ThreadPoolStats(maxConcurrentJobs,
                queue.size(),
                largestRunning,
                completedCount.get(),
                taskPermits,
                taskPoolStatsList,
                largestActiveTasks.get(),
                completedTasks.get()
        );
    }

    /**
     * Wraps the caller's listener so that the scheduler learns of every job's end under the
     * request's job id.
     */
    private class JobListener<Response extends ActionResponse> implements ActionListener<Response> {
        private final String jobId;
        private final ActionListener<Response> listener;

        private JobListener(final String jobId, final ActionListener<Response> listener) {
            this.jobId = jobId;
            this.listener = listener;
        }

        @Override
        public void onResponse(Response response) {
            // The finally block frees the slot and starts the next queued job even if the caller's
            // listener throws.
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
    }

    /**
     * Tracks the active, largest and completed task counts of this scheduler.
     */
    public class TaskPermitListener implements TaskObserver {
        @Override
        public void onStart() {
            // The value returned by incrementAndGet is this start's own view of the count, so the
            // maximum below is taken against a consistent number.
            int currentActiveTasks = activeTasks.incrementAndGet();
            // getAndUpdate retries under contention, so the high-water mark only rises. Example:
            // if concurrent starts see 3 and 4, the value ends at 4 whichever updates last.
            largestActiveTasks.getAndUpdate(operand -> Math.max(currentActiveTasks, operand));
        }

        @Override
        public void onEnd() {
            // The active count drops and the completed count rises, while largestActiveTasks keeps
            // its peak.
            activeTasks.decrementAndGet();
            completedTasks.incrementAndGet();
        }
    }
}
