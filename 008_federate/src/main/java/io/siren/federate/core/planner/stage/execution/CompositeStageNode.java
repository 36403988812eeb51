/*
 * A stage node that visits in post-order (enterStage, then each child's accept, then visitStage),
 * whose required input is the first input of its plan node's rel node; StageExecutor releases that
 * input when the stage ends.
 */
package io.siren.federate.core.planner.stage.execution;

import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageNodeVisitor;

import java.util.Set;

import org.apache.calcite.rel.RelNode;

public class CompositeStageNode extends StageNode {
    @Override
    public void accept(StageNodeVisitor visitor) {
        visitor.enterStage(this);
        this.getChildren()
            .forEach(
                stageNode -> {
                    stageNode.accept(visitor);
                }
            );
        visitor.visitStage(this);
    }

    @Override
    public Set<RelNode> getRequiredNodes() {
        return Set.of(getPlanNodeHolder().getRelNode().getInput(0));
    }
}
