/*
 * Join stage node: visitors get enterJoinStage before its children and visitJoinStage after them,
 * and the stage claims the join plus the node under each join side.
 */
package io.siren.federate.core.planner.stage.join;

import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageNodeVisitor;

import java.util.Set;

import org.apache.calcite.rel.RelNode;

public class JoinStageNode extends StageNode {
    @Override
    public void accept(StageNodeVisitor visitor) {
        visitor.enterJoinStage(this);
        getChildren().forEach(stageNode -> stageNode.accept(visitor));
        visitor.visitJoinStage(this);
    }

    @Override
    public Set<RelNode> getRequiredNodes() {
        // Set.of throws on duplicate or null elements, so these three nodes must be distinct and
        // non-null.
        return Set.of(getPlanNodeHolder().getJoinNode().getLeft().getInput(0),
                getPlanNodeHolder().getJoinNode().getRight().getInput(0),
                getPlanNodeHolder().getJoinNode());
    }

}
