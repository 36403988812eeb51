/*
 * Table-function scan in the SIREN convention whose call holds, as its first operand, a
 * SearchRexNode wrapping an Elasticsearch SearchRequest. The accessors unwrap that request,
 * install a query into it, or fetch the ElasticsearchTable behind the call's SearchTableFunction.
 * createMerged builds a row type that adds the inputs' non-meta fields after the scan's own. Every
 * copy goes through copyWith, which keeps the given traits and column mappings.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.table.ElasticsearchTable;
import io.siren.federate.core.planner.table.SearchTableFunction;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;

public class SearchScan extends TableFunctionScan {

  private SearchScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs,
      RexNode rexCall, Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
  }

  /**
   * Column mappings are left null.
   */
  public static SearchScan create(RelOptCluster cluster, List<RelNode> inputs, RexNode rexCall,
      final Type elementType, final RelDataType rowType) {
    final RelTraitSet traitSet = cluster.traitSetOf(JoinConvention.convention);
    return new SearchScan(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
  }

  /**
   * Example: own fields (a, b) and one input with fields (b, c) give (a, b, c); b is skipped
   * because it already exists, and any field isMetaField accepts is dropped.
   */
  public static SearchScan createMerged(RelOptCluster cluster, List<RelNode> inputs, RexNode rexCall,
      final Type elementType, final RelDataType rowType) {
    final RelTraitSet traitSet = cluster.traitSetOf(JoinConvention.convention);
    final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
    for (RelDataTypeField field : rowType.getFieldList()) {
      // The scan's own fields come first and keep their types, even when an input has a same-named
      // field of another type.
      builder.add(field.getName(), field.getType());
    }
    for (RelNode projectNode : inputs) {
      for (RelDataTypeField field : projectNode.getRowType().getFieldList()) {
        // Across several inputs, the first one to supply a name wins.
        if (!ElasticsearchTable.isMetaField(field.getName()) && !builder.nameExists(field.getName())) {
          builder.add(field.getName(), field.getType());
        }
      }
    }

    return new SearchScan(cluster, traitSet, inputs, rexCall, elementType, builder.build(), null);
  }

  public SearchScan copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
      Type elementType,
      RelDataType rowType, Set<RelColumnMapping> columnMappings) {
    // Unlike create, the traits come from the caller; the assertion, checked only when assertions
    // are on, rejects a trait set whose convention is not SIREN.
    assert traitSet.containsIfApplicable(JoinConvention.convention);
    return new SearchScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType,
        columnMappings);
  }

  public SearchRequest getSearchRequest() {
    // The call must be a RexCall; if its first operand is not a SearchRexNode, an
    // IllegalArgumentException is thrown.
    RexCall call = (RexCall) getCall();
    RexNode rexNode = call.getOperands().get(0);
    if (rexNode instanceof SearchRexNode) {
      return ((SearchRexNode) rexNode).getSearchRequest();
    }
    throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
  }

  public RexNode applyQuery(QueryBuilder queryBuilder) {
    RexCall call = (RexCall) getCall();
    RexNode rexNode = call.getOperands().get(0);
    // The cast requires the cluster to use a SearchRexBuilder; any other builder fails with a
    // ClassCastException.
    SearchRexBuilder rexBuilder = (SearchRexBuilder) getCluster().getRexBuilder();
    if (rexNode instanceof SearchRexNode) {
      SearchRequest searchRequest = ((SearchRexNode) rexNode).getSearchRequest();
      // The request inside the existing SearchRexNode is changed in place and any earlier query is
      // replaced, so this scan's getSearchRequest also sees the new query.
      searchRequest.source().query(queryBuilder);
      // The new call wraps the same SearchRexNode object with the same operator.
      return rexBuilder.makeCall(call.getOperator(), rexNode);
    }
    throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
  }

  public ElasticsearchTable getTableMetadata() {
    RexCall call = (RexCall) getCall();
    SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) call.getOperator();
    // Returns null for a call backed by any other kind of table function, so callers must handle
    // null.
    if (!(udtf.getFunction() instanceof SearchTableFunction)) {
      return null;
    }
    SearchTableFunction tableFunction = (SearchTableFunction) udtf.getFunction();
    return tableFunction.getTable();
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Tiny cost whatever the request or row type.
    return planner.getCostFactory().makeTinyCost();
  }

  @Override
  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  @Override
  public TableFunctionScan copy(
      RelTraitSet traitSet,
      List<RelNode> inputs, RexNode rexCall, Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    // Delegates so that planner copies pass through the same trait check as direct calls to
    // copyWith.
    return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
  }

}
