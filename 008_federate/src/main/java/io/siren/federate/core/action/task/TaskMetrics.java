package io.siren.federate.core.action.task;

/**
 * Implemented both by per-shard or per-node responses and by the aggregate responses, which sum
 * the per-item values.
 */
public interface TaskMetrics {

    /**
     * A count is never negative, so -1 cannot be mistaken for a real value.
     */
    int NOT_SET = -1;

    /**
     * Method invoked to verify whether the task has been aborted.
     *
     * @return True if the task has been aborted.
     */
    boolean isAborted();

    /**
     * Returns the number of tasks.
     *
     * @return Tasks count.
     */
    long getTaskCount();

    /**
     * Returns the number of completed tasks.
     *
     * @return Completed count.
     */
    long getCompletedCount();

    /**
     * Returns the number of running tasks.
     *
     * @return The running count.
     */
    long getRunningCount();

    /**
     * Returns the number of pending tasks.
     *
     * @return The pending count.
     */
    long getPendingCount();

}
