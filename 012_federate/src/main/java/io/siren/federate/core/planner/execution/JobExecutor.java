/*
 * Admits planner jobs under a running-job cap read from POOL_JOB_SIZE, with a bounded waiting
 * queue sized by POOL_JOB_QUEUE_SIZE. Each execute wraps the caller's listener in a
 * ReleasingListener and builds the job. It then picks a concurrent-task limiter and either runs
 * the job directly (IMMEDIATE priority) or passes it to submitJob, which runs or queues it. When a
 * job's listener fires, releaseJob removes the job, counts it as completed and starts at most one
 * queued job. Task counters are shared by every TaskActivityListener and reported with the job
 * counters by getStats.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.planner.PlannedSearchRequest;
import io.siren.federate.core.action.planner.PlannedSearchResponse;
import io.siren.federate.core.action.planner.PlannerSearchRequest;
import io.siren.federate.core.action.planner.PlannerSearchResponse;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.dispatch.TaskExecutor;
import io.siren.federate.core.planner.dispatch.TaskLifecycleListener;
import io.siren.federate.core.planner.execution.job.ThreadPoolStats;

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
 * Handles planner requests, using a fixed capacity of running jobs and a queue of waiting jobs
 */
public final class JobExecutor {

  private final ExecutorService executor;
  private final OptimizerCacheService optimizerStatsCacheService;
  private final PlannerContext esContext;
  private final Logger logger;

  /**
   * Read once in the constructor, so later changes to the setting do not resize the pool.
   */
  private final int maxConcurrentJobs;
  private final ConcurrentHashMap<String, AbstractPlannerAction> runningJobs;
  /**
   * SizeBlockingQueue rejects an offer once its capacity is reached, which is how the queue limit
   * is enforced.
   */
  private final BlockingQueue<AbstractPlannerAction> queuedJobs;
  private final AtomicLong completedJobs;
  /**
   * A plain int, written only inside synchronized methods or from runNextQueuedJob, which is
   * called only under the releaseJob lock.
   */
  private int peakJobs;

  /**
   * Shared by all task limiters, so these counts cover tasks of every pooled job together.
   */
  private final AtomicInteger activeTasks;
  private final AtomicInteger peakActiveTasks;
  private final AtomicLong completedTasks;

  public JobExecutor(ExecutorService executorService,
                     OptimizerCacheService optimizerStatsCacheService,
                     PlannerContext esContext,
                     Logger logger) {
    this.executor = executorService;
    this.optimizerStatsCacheService = optimizerStatsCacheService;
    this.esContext = esContext;
    this.logger = logger;

    this.maxConcurrentJobs = esContext
        .getClusterService().getClusterSettings().get(PlannerSettings.POOL_JOB_SIZE);
    this.runningJobs = new ConcurrentHashMap<>(maxConcurrentJobs);
    this.queuedJobs = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(),
        esContext.getClusterService().getClusterSettings().get(PlannerSettings.POOL_JOB_QUEUE_SIZE));
    this.completedJobs = new AtomicLong(0);
    this.activeTasks = new AtomicInteger(0);
    this.peakActiveTasks = new AtomicInteger(0);
    this.completedTasks = new AtomicLong(0);
  }

  /**
   * Executes a planned search request, either immediately or through the job pool depending on its priority
   */
  public void execute(final PlannedSearchRequest plannerRequest,
                      final PlannerTask task,
                      final ActionListener<PlannedSearchResponse> listener) {
    PlannedSearchAction job = new PlannedSearchAction(plannerRequest, task,
        new ReleasingListener<>(plannerRequest.getJobId(), listener),
        executor,
        optimizerStatsCacheService, esContext, logger);
    switch (job.getPriority()) {
      case IMMEDIATE:
        // Immediate jobs bypass the pool and never enter runningJobs, and they receive NOOP
        // instead of a limiter built from POOL_TASKS_PER_JOB_SIZE.
        job.setConcurrentTaskLimiter(TaskExecutor.NOOP);
        runJob(job);
        break;
      default:
        // Each pooled job gets its own limiter sized by POOL_TASKS_PER_JOB_SIZE and a new
        // TaskActivityListener; the listeners update the executor-wide counters.
        job.setConcurrentTaskLimiter(
            TaskExecutor.create(esContext.getClusterService().getClusterSettings().get(PlannerSettings.POOL_TASKS_PER_JOB_SIZE),
                new TaskActivityListener()));
        submitJob(job);
    }
  }

  /**
   * Executes a planner search request, either immediately or through the job pool depending on its priority.
   * An immediate request may set its own limit of concurrent tasks.
   */
  public void execute(final PlannerSearchRequest plannerRequest,
                      final PlannerTask task,
                      final ActionListener<PlannerSearchResponse> listener) {
    SearchPlannerAction job = new SearchPlannerAction(plannerRequest, task,
        new ReleasingListener<>(plannerRequest.getJobId(), listener),
        executor,
        optimizerStatsCacheService, esContext, logger);
    switch (job.getPriority()) {
      case IMMEDIATE:
        // A task limit of 0 means the request set no limit, so NOOP is used. For example, a limit
        // of 4 creates a limiter allowing 4 concurrent tasks for this job.
        if (plannerRequest.getTaskLimit() != 0) {
          job.setConcurrentTaskLimiter(
              TaskExecutor.create(plannerRequest.getTaskLimit(), new TaskActivityListener()));
        } else {
          job.setConcurrentTaskLimiter(TaskExecutor.NOOP);
        }
        runJob(job);
        break;
      default:
        job.setConcurrentTaskLimiter(
            TaskExecutor.create(esContext.getClusterService().getClusterSettings().get(PlannerSettings.POOL_TASKS_PER_JOB_SIZE),
                new TaskActivityListener()));
        submitJob(job);
    }
  }

  private void runJob(AbstractPlannerAction job) {
    job.run();
  }

  private synchronized void submitJob(AbstractPlannerAction job) {
    // Synchronized together with releaseJob, so a job cannot be queued just after the last running
    // job was released and then wait with nothing left to start it.
    if (tryRunJob(job) == false) {
      // When the queue is full, EsRejectedExecutionException propagates out of execute to the
      // caller without calling the listener.
      enqueueJob(job);
    }
  }

  private synchronized boolean tryRunJob(AbstractPlannerAction job) {
    if (runningJobs.size() < maxConcurrentJobs) {
      // Register the job
      runningJobs.put(job.getName(), job);
      job.run();

      // Measured after run, so a job that already finished during run is not included in the peak.
      if (runningJobs.size() > peakJobs) {
        peakJobs = runningJobs.size();
      }
      return true;
    }
    return false;
  }

  private void enqueueJob(AbstractPlannerAction job) {
    if (queuedJobs.offer(job) == false) {
      throw new EsRejectedExecutionException("rejected execution of job " + job.getName() + " on " + this);
    }
  }

  private synchronized void releaseJob(String jobId) {
    runningJobs.remove(jobId);
    completedJobs.incrementAndGet();
    // One release frees one slot, so at most one queued job is started here.
    runNextQueuedJob();
  }

  private void runNextQueuedJob() {
    if (runningJobs.size() < maxConcurrentJobs && queuedJobs.size() > 0) {
      AbstractPlannerAction job = queuedJobs.poll();
      runningJobs.put(job.getName(), job);
      job.run();
      if (runningJobs.size() > peakJobs) {
        peakJobs = runningJobs.size();
      }
    }
  }

  /**
   * Waiting jobs are dropped without their listeners being called.
   */
  public void clearQueue() {
    queuedJobs.clear();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(JobExecutor.class.getSimpleName()).append('[');

    // Only the queue capacity is printed; this text appears in the rejection message.
    if (queuedJobs instanceof SizeBlockingQueue) {
      @SuppressWarnings("rawtypes")
      SizeBlockingQueue q = (SizeBlockingQueue) queuedJobs;
      builder.append("queue capacity = ").append(q.capacity()).append(']');
    }

    return builder.toString();
  }

  public ThreadPoolStats getStats() {
    List<ThreadPoolStats.PoolStats> taskPoolStatsList = new ArrayList<>();
    // A parallelism threshold of Long.MAX_VALUE makes forEachValue run sequentially, which the
    // unsynchronized ArrayList needs. Only pooled jobs appear in the list.
    runningJobs.forEachValue(Long.MAX_VALUE, jobRunnable -> taskPoolStatsList.add(
        new ThreadPoolStats.PoolStats(
            jobRunnable.concurrentTaskLimiter.getQueuedCount(),
            jobRunnable.concurrentTaskLimiter.getRunningCount())));
    // The total task slots, for example 4 jobs × 8 tasks per job = 32. The per-job size is read
    // fresh on each call.
    int taskPermits = maxConcurrentJobs * esContext.getClusterService().getClusterSettings().get(PlannerSettings.POOL_TASKS_PER_JOB_SIZE);
    return new ThreadPoolStats(
        maxConcurrentJobs,
        queuedJobs.size(),
        peakJobs,
        completedJobs.get(),
        taskPermits,
        taskPoolStatsList,
        peakActiveTasks.get(),
        completedTasks.get());
  }

  /**
   * Wrapper delegating action listener that takes care of releasing the job once the request has
   * either been successfully responded to or failed. No checks if the job has actually been previously
   * acquired are performed.
   */
  private class ReleasingListener<Response> implements ActionListener<Response> {

    /**
     * Releases run for every job, including immediate ones. Those are never registered, yet they
     * are still counted as completed and can start a queued job.
     */
    private final String jobId;
    private final ActionListener<Response> listener;

    private ReleasingListener(String jobId, ActionListener<Response> listener) {
      this.jobId = jobId;
      this.listener = listener;
    }

    @Override
    public void onResponse(Response response) {
      try {
        listener.onResponse(response);
      } finally {
        // In a finally block so the job slot is freed even if the wrapped listener throws.
        releaseJob(jobId);
      }
    }

    @Override
    public void onFailure(Exception e1) {
      try {
        listener.onFailure(e1);
      } finally {
        // In a finally block for the same reason on the failure path.
        releaseJob(jobId);
      }
    }
  }

  public class TaskActivityListener implements TaskLifecycleListener {

    @Override
    public void onStart() {
      int currentActiveTasks = activeTasks.incrementAndGet();
      // getAndUpdate retries under contention, so the peak only rises. For example, with a peak of
      // 5 and a new count of 6, the peak becomes 6.
      peakActiveTasks.getAndUpdate(operand -> {
        if (currentActiveTasks > operand) {
          return currentActiveTasks;
        }
        return operand;
      });
    }

    @Override
    public void onFinish() {
      // The active count drops and the completed count rises on each finish; the peak is left
      // unchanged.
      activeTasks.decrementAndGet();
      completedTasks.incrementAndGet();
    }
  }
}
