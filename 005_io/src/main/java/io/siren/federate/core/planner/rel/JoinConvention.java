/*
 * Holds the SIREN convention that the planner nodes in this package take as their convention
 * trait.
 */
package io.siren.federate.core.planner.rel;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;

public interface JoinConvention extends Convention {
  final Convention convention = new Convention.Impl("SIREN", RelNode.class);
}
