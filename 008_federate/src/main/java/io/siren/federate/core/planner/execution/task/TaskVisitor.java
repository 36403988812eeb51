package io.siren.federate.core.planner.execution.task;

/**
 * Visitor of a tree of task nodes: enter is called on a node before its children, exit after
 * them, and exit's result is the result of the visit.
 */
public interface TaskVisitor {

    TaskNode enter(TaskNode taskNode);

    TaskNode exit(TaskNode taskNode);
}
