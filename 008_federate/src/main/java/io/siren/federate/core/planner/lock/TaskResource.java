package io.siren.federate.core.planner.lock;

/**
 * Tracks a task of the task tree of a job, so that the data it reads stays held while it runs.
 */
public class TaskResource extends Resource {

    public TaskResource(String id) {
        super(id);
    }
}
