/*
 * Holds one TaskNode, set once at construction and returned unchanged by getTaskNode.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.report.TaskNode;

/**
 * Holds a {@link TaskNode}.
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
