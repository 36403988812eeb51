/*
 * Projection node in the SIREN convention with a tiny self cost, so the planner treats it as
 * nearly free. create derives the output row type from the projection expressions and the
 * requested field names, and copy rebuilds the node with the given input, expressions and row
 * type.
 */
package io.siren.federate.core.planner.rel;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.validate.SqlValidatorUtil;

public class FederatedProject extends Project {

  protected FederatedProject(
      RelOptCluster cluster, RelNode input, List<? extends RexNode> projects,
      RelDataType rowType) {
    // Traits always come from the cluster, so a caller cannot place the node in another
    // convention.
    super(cluster, cluster.traitSetOf(JoinConvention.convention), input, projects, rowType);
  }

  @Override
  public Project copy(
      RelTraitSet traitSet, RelNode input, List<RexNode> projects,
      RelDataType rowType) {
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    // The passed trait set is only asserted on, never stored.
    return new FederatedProject(getCluster(), input, projects, rowType);
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Tiny cost regardless of how many expressions are projected.
    return planner.getCostFactory().makeTinyCost();
  }

  /**
   * Creates a new project node over the given input
   *
   * @return A new instance of the node
   */
  public static FederatedProject create(
      RelNode input, List<? extends RexNode> projects,
      List<String> fieldNames) {
    final RelOptCluster cluster = input.getCluster();
    // F_SUGGESTER lets the type factory turn clashing field names into unique ones instead of
    // failing.
    final RelDataType rowType =
        RexUtil.createStructType(cluster.getTypeFactory(), projects, fieldNames,
            SqlValidatorUtil.F_SUGGESTER);
    return new FederatedProject(cluster, input, projects, rowType);
  }
}
