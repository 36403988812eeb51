package io.siren.federate.core.planner.stage.execution;

import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageNodeVisitor;

import java.util.Set;

import org.apache.calcite.rel.RelNode;

/**
 * Visits depth first: enter this node, then visit each child in order, then leave this node.
 */
public class CompositeStageNode extends StageNode {
    @Override
    public void accept(StageNodeVisitor visitor) {
        visitor.enter(this);
        this.getChildren()
            .forEach(
                stageNode -> {
                    stageNode.accept(visitor);
                }
            );
        visitor.leave(this);
    }

    @Override
    public Set<RelNode> getInputRelNodes() {
        // Only the first input of the logical rel node is reported, and this is the set that
        // execute releases.
        return Set.of(getLogicalContext().getRelNode().getInput(0));
    }
}
