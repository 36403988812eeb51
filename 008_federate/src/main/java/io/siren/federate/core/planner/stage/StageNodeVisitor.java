package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.stage.execution.CompositeStageNode;
import io.siren.federate.core.planner.stage.join.JoinStageNode;

/**
 * Visitor of a tree of stages. The enter method of a stage is called before its children are
 * visited, the visit method after.
 */
public interface StageNodeVisitor {

    default void enterStage(CompositeStageNode stageNode) {}

    default void visitStage(CompositeStageNode stageNode) {}

    default void enterJoinStage(JoinStageNode stageNode) {}

    default void visitJoinStage(JoinStageNode stageNode) {}
}
