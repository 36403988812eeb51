package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;
import io.siren.federate.core.planner.aqp.stage.search.ParentStageNode;

/**
 * A simple visitor of {@link StageNode}s, called before and after each
 * {@link ParentStageNode} and {@link JoinStageNode}.
 */
public interface StageVisitor {
    /**
     * All callbacks default to no-ops, so a visitor overrides only the ones it needs.
     */
    default void beforeJoinStage(ParentStageNode stageNode) { }

    default void afterJoinStage(ParentStageNode stageNode) { }

    default void beforeJoinStage(JoinStageNode stageNode) { }

    default void afterJoinStage(JoinStageNode stageNode) { }
}
