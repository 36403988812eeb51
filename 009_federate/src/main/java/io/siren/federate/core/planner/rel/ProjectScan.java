/*
 * A match-all scan whose row type is a projection supplied at construction rather than derived
 * from the table, so only the selected fields are described to the search task. It reuses the
 * parent's request and replaces its vector metadata with the projected fields. Its cost shrinks as
 * fewer fields are projected.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.broadcast.search.BroadcastSearchRequestBuilder;
import io.siren.federate.core.schema.convert.VectorFactory;
import io.siren.federate.core.planner.index.IndexTable;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Searches all documents in an index projecting only selected fields
 *
 */
public class ProjectScan extends MatchAllTableScan {

  protected final RelDataType projectRowType;

  public ProjectScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table, IndexTable elasticsearchTable, RelDataType projectRowType) {
    super(cluster, traitSet, table, elasticsearchTable);
    this.projectRowType = projectRowType;
    assert projectRowType != null;
  }

  @Override
  public RelDataType deriveRowType() {
    // Returns the projection given at construction, so the row type ignores the table's full
    // column list.
    return projectRowType;
  }

  @Override public RelOptCost computeSelfCost(RelOptPlanner planner,
      RelMetadataQuery mq) {
    // Cost grows with the number of projected fields
    float cost = projectRowType.getFieldCount() / 100F;
    // Multiplies the parent's already reduced cost: with 5 fields the factor is 0.05, giving 0.1 ×
    // 0.05 = 0.005 of the base scan cost; with zero fields the cost becomes zero.
    return super.computeSelfCost(planner, mq).multiplyBy(cost);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    assert inputs.isEmpty();
    return this;
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    BroadcastSearchRequestBuilder builder = (BroadcastSearchRequestBuilder)super.buildRequest(implementor);
    // Overwrites the metadata set by the parent so that it lists only the projected fields.
    builder.setVectorMetadatas(VectorFactory.createVectorMetadatas(projectRowType.getFieldList()));
    return builder;
  }
}
