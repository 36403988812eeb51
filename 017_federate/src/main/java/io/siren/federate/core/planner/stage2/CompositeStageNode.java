package io.siren.federate.core.planner.stage2;

import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageNodeVisitor;

public class CompositeStageNode extends StageNode {

  public CompositeStageNode() {
  }


  /**
   * Children are visited between enter and exit, so exit runs after every descendant
   * has been handled.
   */
  @Override
  public void accept(StageNodeVisitor visitor) {
    visitor.enter(this);
    getChildren().forEach(s -> s.accept(visitor));
    visitor.exit(this);
  }
}
