/*
 * Callbacks before and after a task node's children are visited; both default to returning the
 * node.
 */
package io.siren.federate.core.planner.execution.task;

public interface TaskNodeVisitor {

    default TaskNode visitPre(TaskNode taskNode) {
        return taskNode;
    }

    default TaskNode visitPost(TaskNode taskNode) {
        return taskNode;
    }
}
