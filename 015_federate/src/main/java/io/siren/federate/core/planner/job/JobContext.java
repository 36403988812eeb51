/*
 * Holds the objects that one planner job shares between its steps: the planner task, the
 * concurrent task limiter, the executor and the resource blackboard, all passed in. It also holds
 * a JoinStageMapper, which the constructor creates over the same executor so that scheduled stages
 * run on it. All fields are final, so each getter returns the same instance for the job's whole
 * lifetime.
 */
package io.siren.federate.core.planner.job;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.response.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.stage.JoinStageMapper;

import java.util.concurrent.ExecutorService;

public class JobContext {
    private final PlannerTask task;
    private final ConcurrentTaskLimiter taskLimiter;
    private final ExecutorService executor;
    private final JoinStageMapper scheduler;
    private final ResourceManagementBlackboard blackboard;

    public JobContext(
            PlannerTask task,
            ConcurrentTaskLimiter taskLimiter,
            ExecutorService executor,
            ResourceManagementBlackboard resourceBlackboard) {
        this.task = task;
        this.taskLimiter = taskLimiter;
        this.executor = executor;
        this.scheduler = new JoinStageMapper(executor);
        this.blackboard = resourceBlackboard;
    }

    public JoinStageMapper getScheduler() {
        return scheduler;
    }

    public PlannerTask getTask() {
        return task;
    }

    public ConcurrentTaskLimiter getTaskLimiter() {
        return taskLimiter;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ResourceManagementBlackboard getBlackboard() {
        return blackboard;
    }
}
