/*
 * Turns a search scan into a plain search request that replays each setting of the cloned search
 * request: indices, types, options, routing, scroll, search type, source and shard limits. It
 * never has inputs, reports no data output id and does not merge children, so it stands alone as a
 * leaf. Copies are rebuilt from the call expression, which clones the search request again.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.index.IndexTable;

import java.lang.reflect.Type;
import java.util.Collections;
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
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequestBuilder;

/**
 * Represents a search operator that performs a plain search request.
 *
 */
public class SimpleSearchScan extends TableSearchScan {

  public SimpleSearchScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      IndexTable elasticsearchTable) {
    // Inputs are always empty, whatever the caller holds.
    super(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
  }

  @Override
  public SimpleSearchScan copyWithInputs(
      RelTraitSet traitSet,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    // The inputs and column mappings passed in are dropped; the new scan rebuilds its request from
    // rexCall through the base constructor.
    return new SimpleSearchScan(getCluster(), traitSet, rexCall, elementType, rowType, this.esTable);
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    SearchRequestBuilder builder = new SearchRequestBuilder(implementor.getClient(), SearchAction.INSTANCE);
    // Indices and types come from the stored request; a request built from a query operand uses
    // the table's indices and types, while a SearchRexNode request keeps its own.
    builder.setIndices(getSearchRequest().indices());
    builder.setTypes(getSearchRequest().types());
    builder.setIndicesOptions(getSearchRequest().indicesOptions());
    builder.setPreference(getSearchRequest().preference());
    builder.setRequestCache(getSearchRequest().requestCache());
    builder.setRouting(getSearchRequest().routing());
    builder.setScroll(getSearchRequest().scroll());
    builder.setSearchType(getSearchRequest().searchType());
    // For requests built from a query operand the source has size 0, so the response carries no
    // hits.
    builder.setSource(getSearchRequest().source());
    builder.setBatchedReduceSize(getSearchRequest().getBatchedReduceSize());
    builder.setMaxConcurrentShardRequests(getSearchRequest().getMaxConcurrentShardRequests());
    builder.setPreFilterShardSize(getSearchRequest().getPreFilterShardSize());
    return builder;
  }   

  @Override
  public Optional<DataId> getDataOutputId() {
    // Empty, so this scan never builds the base VersionedSearchTable output id.
    return Optional.empty();
  }

  @Override
  public void visitChild(ElasticsearchNode rel) {
  }

  @Override
  public TableFunctionScan copy(RelTraitSet set, List list, RexNode node, Type type, RelDataType type1, Set set1) {
    return copyWithInputs(set, list, node, type, type1, set1);
  }
}
