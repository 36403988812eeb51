/*
 * Holds one task node, set at construction and returned unchanged by its getter.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.response.TaskNode;

/**
 * Wraps a {@link TaskNode}.
 */
public class TaskNodeWrapper {
    private final TaskNode taskNode;

    public TaskNodeWrapper(TaskNode taskNode) {
        this.taskNode = taskNode;
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }
}
