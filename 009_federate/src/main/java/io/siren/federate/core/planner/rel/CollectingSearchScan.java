/*
 * Turns a search scan into a broadcast request whose per-shard task is SearchAndProjectTask. The
 * request carries the table's indices, types and context ids, the query from the cloned search
 * request, vector metadata derived from the row's fields, a data output id and the collector
 * settings. The constructors do not take collector settings, so copyWithInputs copies them onto
 * each new instance. buildRequest fails when they are missing, so they must be set on the scan
 * before the planner builds the request.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.broadcast.search.BroadcastAction;
import io.siren.federate.core.action.broadcast.search.BroadcastSearchRequestBuilder;
import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.schema.convert.VectorFactory;
import io.siren.federate.core.search2.SearchAndProjectTask;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.index.IndexTable;

import java.lang.reflect.Type;
import java.util.List;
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
 * Represents a search operator that performs a broadcast search using the
 * collector settings of the relation
 *
 */
public class CollectingSearchScan extends TableSearchScan {

  public CollectingSearchScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      IndexTable elasticsearchTable) {
    super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
  }

  public CollectingSearchScan(
      RelOptCluster cluster,
      RelTraitSet traits,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      IndexTable elasticsearchTable) {
    super(cluster, traits, inputs, rexCall, elementType, rowType, elasticsearchTable);
  }

  @Override
  public CollectingSearchScan copyWithInputs(
      RelTraitSet traitSet,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    // The constructors leave collector settings null, so they are copied explicitly; without this
    // a planner copy would reach buildRequest with none and fail there.
    CollectingSearchScan copy = new CollectingSearchScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, this.esTable);
    copy.setCollectorSettings(getCollectorSettings());
    return copy;
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    BroadcastSearchRequestBuilder builder = new BroadcastSearchRequestBuilder(implementor.getClient(), BroadcastAction.INSTANCE);
    builder.setTaskClass(SearchAndProjectTask.class);
    builder.setIndices(esTable.getIndices());
    builder.setTypes(esTable.getTypes());
    // Only the query part of the cloned request's source is sent; size, sorting and other source
    // settings are not carried into the broadcast request.
    builder.setQuery(getSearchRequest().source().query());
    builder.setVectorMetadatas(VectorFactory.createVectorMetadatas(getRowType().getFieldList()));
    builder.setJobId(implementor.getJobId());
    // The output id is resolved before the collector check, so a missing id is reported ahead of
    // missing settings.
    DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
    builder.setDataOutputId(dataOutputId);
    if (getCollectorSettings() == null) {
      throw new PlannerException("This relation expects a collector settings");
    }
    builder.setCollectorSettings(getCollectorSettings());
    builder.withContextIds(esTable.getContextIds());
    builder.setTaskTimeout(implementor.getTaskTimeout());
    return builder;
  }   

  /**
   * Calcite's raw-typed copy is routed through copyWithInputs, so planner copies stay
   * CollectingSearchScan and keep their collector settings.
   */
  @Override
  public TableFunctionScan copy(RelTraitSet set, List list, RexNode node, Type type, RelDataType type1, Set set1) {
    return copyWithInputs(set, list, node, type, type1, set1);
  }
}
