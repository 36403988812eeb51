/*
 * Turns a search scan into a search-join request that wraps the cloned search request, sets the
 * table's indices and types on it, attaches the table's context ids and disables the request
 * cache. It reports no data output id and ignores child visits. So, unlike the base scan, it
 * neither produces a versioned output id nor merges collector settings.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.searchjoin.SearchJoinAction;
import io.siren.federate.core.search.SearchJoinRequestBuilder;
import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.index.IndexTable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Represents a search operator built on a {@link SearchJoinRequestBuilder}
 *
 */
public class ScrollSearchScan extends TableSearchScan  {

  public ScrollSearchScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      IndexTable elasticsearchTable) {
    super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
  }

  public ScrollSearchScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      IndexTable elasticsearchTable) {
    super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
  }

  @Override
  public ScrollSearchScan copyWithInputs(
      RelTraitSet traitSet,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    // Collector settings are not copied, since this scan's request never reads them.
    final ScrollSearchScan rel = new ScrollSearchScan(getCluster(), traitSet,
        inputs, rexCall, elementType, rowType, this.esTable);
    return rel;
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    SearchJoinRequestBuilder builder = new SearchJoinRequestBuilder(implementor.getClient(), SearchJoinAction.INSTANCE, getSearchRequest());
    // Indices and types are taken from the table, not from the wrapped request.
    builder.getSearchRequestBuilder().setIndices(esTable.getIndices());
    builder.getSearchRequestBuilder().setTypes(esTable.getTypes());
    builder.withContextIds(esTable.getContextIds());
    builder.getSearchRequestBuilder().setRequestCache(false);
    return builder;
  }

  @Override
  public Optional<DataId> getDataOutputId() {
    // Empty, overriding the base class, so no VersionedSearchTable id is ever built for this scan.
    return Optional.empty();
  }

  @Override
  public void visitChild(ElasticsearchNode rel) {
  }

  /**
   * Calcite's raw-typed copy is routed through copyWithInputs so that planner copies stay
   * ScrollSearchScan.
   */
  @Override
  public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
    return copyWithInputs(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
  }
}
