/*
 * A stage node that visits its children between the visitor's beforeJoinStage and afterJoinStage
 * callbacks, and reports the first input of its plan node's relation as the one child relation it
 * depends on.
 */
package io.siren.federate.core.planner.aqp.stage.search;

import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageVisitor;

import java.util.Set;

import org.apache.calcite.rel.RelNode;

public class ParentStageNode extends StageNode {
    @Override
    public void accept(StageVisitor visitor) {
        visitor.beforeJoinStage(this);
        getChildren().forEach(it -> it.accept(visitor));
        visitor.afterJoinStage(this);
    }

    @Override
    public Set<RelNode> childRels() {
        // Only input 0 is returned, so a relation with several inputs reports just its first one.
        return Set.of(getPlanNode().getRelNode().getInput(0));
    }
}
