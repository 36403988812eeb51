/*
 * Callbacks for walking a stage tree: an enter and an exit for each of the two stage node kinds.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.join.stage.JoinStageNode;
import io.siren.federate.core.planner.stage2.CompositeStageNode;

public interface StageNodeVisitor {

    void enter(CompositeStageNode stageNode);
    void exit(CompositeStageNode stageNode);

    void enter(JoinStageNode stageNode);
    void exit(JoinStageNode stageNode);

}
