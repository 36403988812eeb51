/*
 * Shared base for the SIREN join nodes: it fixes their trait set to JoinConvention and resolves
 * join key names and key cardinalities from the condition. The helpers expect a RexCall whose
 * first operand is a RexInputRef into the left input and whose second is a RexInputRef into the
 * combined left-then-right row; any other shape fails with a ClassCastException.
 */
package io.siren.federate.core.planner.rel;

import com.google.common.collect.ImmutableSet;

import io.siren.federate.core.planner.statistics.StatisticsMetadataQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public abstract class BaseJoin extends Join {

  protected BaseJoin(
      RelOptCluster cluster, RelNode left, RelNode right, RexNode condition,
      JoinRelType joinType) {
    // The caller's traits are never used, and the variables set is always empty.
    super(cluster, cluster.traitSetOf(JoinConvention.convention), left, right,
        condition, ImmutableSet.of(), joinType);
  }

  public String getLeftFieldName() {
    RexCall condition = (RexCall) getCondition();
    // The first operand's index is used directly as a position in the left row.
    return getLeft().getRowType().getFieldNames().get(((RexInputRef) condition.getOperands().get(0))
        .getIndex());
  }

  /**
   * Example: left row of 3 fields and condition =($1, $4) give right field index 4 - 3 = 1.
   */
  public String getRightFieldName() {
    RexCall condition = (RexCall) getCondition();
    // the right operand indexes into the concatenated row type, so shift it by the left field count
    return getRight().getRowType().getFieldNames()
      .get(((RexInputRef) condition.getOperands().get(1)).getIndex()
        - getLeft().getRowType().getFieldList().size());
  }


  /**
   * Returns the cardinality the statistics query reports for the left key field, not the row count
   * of the whole input.
   */
  public double getLeftRowCount(StatisticsMetadataQuery mq) {
    return mq.getCardinality(getLeft(), getLeftFieldName());
  }

  public double getRightRowCount(StatisticsMetadataQuery mq) {
    return mq.getCardinality(getRight(), getRightFieldName());
  }
}
