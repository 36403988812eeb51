/*
 * Bundles the per-job collaborators that planning and execution share: job id, planner task id,
 * task limiter, executor and blackboard. The constructor builds its own JoinToStageMapper and
 * SearchClient on the same ExecutorService it is given, so scheduling, search calls and callers of
 * getExecutorService all use one pool. Every field is final and exposed through a getter.
 */
package io.siren.federate.core.planner.aqp;

import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.aqp.logical.SearchClient;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.stage.JoinToStageMapper;

import java.util.concurrent.ExecutorService;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.tasks.TaskId;

public class JobContext {

  private final String jobId;
  private final TaskId plannerTaskId;
  private final TaskLimiter taskLimiter;
  private final ExecutorService executorService;
  /**
   * Holds the JoinToStageMapper, which getScheduler returns under that name.
   */
  private final JoinToStageMapper scheduler;
  private final Blackboard blackboard;
  private final SearchClient searchClient;

  public JobContext(String jobId,
                    TaskId plannerTaskId,
                    TaskLimiter concurrentTaskLimiter,
                    ExecutorService executorService,
                    Blackboard resourceManagementBlackboard,
                    Client client) {
    this.jobId = jobId;
    this.plannerTaskId = plannerTaskId;
    this.taskLimiter = concurrentTaskLimiter;
    this.executorService = executorService;
    // Built here rather than passed in, so it always runs on this context's executor.
    this.scheduler = new JoinToStageMapper(executorService);
    this.blackboard = resourceManagementBlackboard;
    this.searchClient = new SearchClient(client, executorService);
  }

  public String getJobId() {
    return jobId;
  }

  public JoinToStageMapper getScheduler() {
    return scheduler;
  }

  public TaskId getPlannerTaskId() {
    return plannerTaskId;
  }

  public TaskLimiter getTaskLimiter() {
    return taskLimiter;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public Blackboard getBlackboard() {
    return blackboard;
  }

  public SearchClient getSearchClient() {
    return searchClient;
  }
}
