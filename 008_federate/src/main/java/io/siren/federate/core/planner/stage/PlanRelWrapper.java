/*
 * Holds one FederateRel plan node, set once at construction and returned unchanged by getRelNode.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.join.data.FederateRel;

/**
 * Holds a {@link FederateRel}.
 */
public class PlanRelWrapper {
  private final FederateRel relNode;

  public PlanRelWrapper(FederateRel relNode) {
    this.relNode = relNode;
  }

  public FederateRel getRelNode() {
    return relNode;
  }
}
