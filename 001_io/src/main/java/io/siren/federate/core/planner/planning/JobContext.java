package io.siren.federate.core.planner.planning;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.planning.logical.ActionDispatcher;
import io.siren.federate.core.planner.planning.stage.StageExecutorPool;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.tasknode.ConcurrentTaskLimiter;

import java.util.concurrent.ExecutorService;

import org.elasticsearch.client.internal.Client;

/**
 * Per-job state shared by the planning session and its stages.
 */
public class JobContext {

    private final PlannerTask task;
    private final ConcurrentTaskLimiter taskLimiter;
    private final ExecutorService executorService;
    private final StageExecutorPool stageExecutorPool;
    private final ResourceBlackboard resourceBlackboard;
    private final ActionDispatcher dispatcher;

    public JobContext(PlannerTask task,
                      ConcurrentTaskLimiter concurrentTaskLimiter,
                      ExecutorService executorService,
                      ResourceBlackboard resourceManagementBlackboard,
                      Client client) {
        this.task = task;
        this.taskLimiter = concurrentTaskLimiter;
        this.executorService = executorService;
        // The stage pool and the dispatcher both run on the given executor, so all job work shares
        // one thread pool. The client is only handed to the dispatcher, not kept.
        this.stageExecutorPool = new StageExecutorPool(executorService);
        this.resourceBlackboard = resourceManagementBlackboard;
        this.dispatcher = new ActionDispatcher(client, executorService);
    }

    public StageExecutorPool getStageExecutorPool() {
        return stageExecutorPool;
    }

    public PlannerTask getTask() {
        return task;
    }

    public ConcurrentTaskLimiter getTaskLimiter() {
        return taskLimiter;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ResourceBlackboard getResourceBlackboard() {
        return resourceBlackboard;
    }

    public ActionDispatcher getDispatcher() {
        return dispatcher;
    }
}
