/*
 * A join stage in the stage tree: accept tells the visitor before and after it walks the child
 * stages in order, and getRelNodes names the relational nodes released once the stage finishes.
 */
package io.siren.federate.core.planner.aqp.join.stage;

import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageVisitor;

import java.util.Set;

import org.apache.calcite.rel.RelNode;

public class JoinStageNode extends StageNode {


    @Override
    public void accept(StageVisitor visitor) {
        visitor.beforeJoinStage(this);
        getChildren().forEach(stageNode -> {
            stageNode.accept(visitor);
        });
        visitor.afterJoinStage(this);
    }

    /**
     * @return a set of {@link RelNode} that should be closed when the {@link StageNode} is closed.
     */
    @Override
    public Set<RelNode> getRelNodes() {

        // Holds input 0 of each join side, meaning the node under each side's wrapper, plus the
        // join itself; Set.of throws if any two are equal or any is null.
        return Set.of(
            this.getLogicalContext().getChildOperator().getLeft().getInput(0),
            this.getLogicalContext().getChildOperator().getRight().getInput(0),
            this.getLogicalContext().getChildOperator()
        );
    }
}
