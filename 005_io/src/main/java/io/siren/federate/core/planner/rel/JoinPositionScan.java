/*
 * Leaf node in the SIREN convention that stands for a JoinPosition. It exposes a fixed
 * three-column row of shard, segment and document identifiers, has no inputs, reports a tiny self
 * cost, and prints only its join position in plan output.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.join.JoinPosition;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

public class JoinPositionScan extends AbstractRelNode {

  private final JoinPosition joinPosition;

  /**
   * Private, so instances are created only through create.
   */
  private JoinPositionScan(RelOptCluster cluster, JoinPosition joinPosition) {
    super(cluster, cluster.traitSetOf(JoinConvention.convention));

    // The row type is built here rather than derived, so every scan has the same three columns
    // whatever its join position.
    final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
    builder.add("_shard_id", SqlTypeName.INTEGER);
    builder.add("_segment_id", SqlTypeName.SMALLINT);
    builder.add("_doc_id", SqlTypeName.INTEGER);
    rowType = builder.build();
    this.joinPosition = joinPosition;
  }

  public JoinPosition getJoinPosition() {
    return joinPosition;
  }

  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    return planner.getCostFactory().makeTinyCost();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // super is not called, so the join position is the only term in the plan text.
    return pw.item("join-position", joinPosition);
  }

  /**
   * Creates a scan over the given join position
   *
   * @return A new instance of the node
   */
  public static JoinPositionScan create(RelOptCluster cluster, JoinPosition joinPosition) {
    return new JoinPositionScan(cluster, joinPosition);
  }
}
