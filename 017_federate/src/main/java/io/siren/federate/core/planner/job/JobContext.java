/*
 * Bundles the collaborators that one query job shares across planning and stage execution: the
 * planner task, a planner client, the search lock manager, a concurrent task limiter and an
 * executor, plus a stage index the context creates for itself. Every field is final and set once
 * in the constructor. The getters hand out those same instances, so all holders of one context
 * share one lock manager and one stage index.
 */
package io.siren.federate.core.planner.job;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.planner.job.task.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.job.task.PlannerClient;
import io.siren.federate.core.planner.indexing.SearchLockManager;
import io.siren.federate.core.planner.stage.StageNodeIndex;

import java.util.concurrent.ExecutorService;

/**
 * Holds some context for a query.
 */
public class JobContext {

    private final PlannerTask task;

    private final PlannerClient garbageCollector;

    private final SearchLockManager searchLocksRefCount;

    private final ConcurrentTaskLimiter concurrentTaskLimiter;

    private final ExecutorService executorService;

    private final StageNodeIndex stageTracker;

    public JobContext(
            PlannerTask task,
            PlannerClient garbageCollector,
            SearchLockManager searchLocksRefCount,
            ConcurrentTaskLimiter concurrentTaskLimiter,
            ExecutorService executorService
    ) {
        this.task = task;
        this.garbageCollector = garbageCollector;
        this.concurrentTaskLimiter = concurrentTaskLimiter;
        this.executorService = executorService;
        this.searchLocksRefCount = searchLocksRefCount;
        // The stage index is not supplied by the caller, so each context starts with its own empty
        // index; JobPlanner.buildRootStage fills it with the converted stage tree.
        this.stageTracker = new StageNodeIndex();
    }

    public SearchLockManager getSearchLocksRefCount() {
        return this.searchLocksRefCount;
    }

    public StageNodeIndex getStageTracker() {
        return this.stageTracker;
    }

    public PlannerTask getTask() {
        return task;
    }

    public PlannerClient getGarbageCollector() {
        return garbageCollector;
    }

    public ConcurrentTaskLimiter getConcurrentTaskLimiter() {
        return concurrentTaskLimiter;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
