/*
 * A stage node for joins whose accept walks a visitor depth-first: enter this node, visit each
 * child in order, then leave it.
 */
package io.siren.federate.core.planner.join.stage;

import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageNodeVisitor;

public class JoinStageNode extends StageNode {

  @Override
  public void accept(StageNodeVisitor visitor) {
    visitor.visitEnter(this);
    getChildren().forEach(child -> {
      child.accept(visitor);
    });
    visitor.visitLeave(this);
  }
}
