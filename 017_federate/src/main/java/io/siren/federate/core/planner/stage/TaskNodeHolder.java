/*
 * Holds one TaskNode in a final field, set at construction and read through getTaskNode.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.job.task.TaskNode;

public class TaskNodeHolder {

    private final TaskNode taskNode;

    public TaskNodeHolder(TaskNode taskNode) {
        this.taskNode = taskNode;
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }

}
