/*
 * Plans a scan with no inputs that returns every document of the table's indices. It becomes a
 * broadcast request running SearchAndProjectTask with a match-all query and vector metadata from
 * the row type's fields. Unlike the query-based scans, it sets no data output id, collector
 * settings or context ids on the request.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.broadcast.search.BroadcastAction;
import io.siren.federate.core.action.broadcast.search.BroadcastSearchRequestBuilder;
import io.siren.federate.core.schema.convert.VectorFactory;
import io.siren.federate.core.planner.index.IndexTable;
import io.siren.federate.core.search2.SearchAndProjectTask;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Searches all documents in an index
 *
 */
public class MatchAllTableScan extends TableScan implements ElasticsearchNode {

  protected final IndexTable esTable;

  public MatchAllTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table, IndexTable elasticsearchTable) {
    super(cluster, traitSet, table);
    this.esTable = elasticsearchTable;
    assert elasticsearchTable != null;
    // Construction requires a trait set already in the Elasticsearch convention; with assertions
    // enabled, any other convention fails here.
    assert getConvention() == ElasticsearchNode.CONVENTION;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // The scan is a leaf, so copying returns the same instance and the given trait set is not
    // applied.
    assert inputs.isEmpty();
    return this;
  }

  @Override
  public RelDataType deriveRowType() {
    return super.deriveRowType();
  }

  @Override public RelOptCost computeSelfCost(RelOptPlanner planner,
      RelMetadataQuery mq) {
    final float factor = 1.0F;
    // Scales the default table-scan cost by 0.1, e.g. a base cost of 100 becomes 10, so the
    // planner rates this scan cheaper than a plain table scan.
    return super.computeSelfCost(planner, mq).multiplyBy(0.1);
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    BroadcastSearchRequestBuilder builder = new BroadcastSearchRequestBuilder(implementor.getClient(), BroadcastAction.INSTANCE);
    builder.setTaskClass(SearchAndProjectTask.class);
    builder.setIndices(esTable.getIndices());
    builder.setTypes(esTable.getTypes());
    builder.setQuery(QueryBuilders.matchAllQuery());
    builder.setVectorMetadatas(VectorFactory.createVectorMetadatas(getRowType().getFieldList()));
    builder.setJobId(implementor.getJobId());
    return builder;
  }

  /**
   * A leaf has no children to merge, so visiting is a no-op.
   */
  @Override
  public void visitChild(ElasticsearchNode rel) {
  }

}
