/*
 * Planner leaf that wraps a table-function call whose first operand carries an Elasticsearch
 * SearchRequest. Callers read that request, set a query on it, or fetch the backing
 * ElasticsearchTable from the call's operator. The two factories place the scan in JoinConvention;
 * createMerged builds one scan over several inputs whose row type unions their fields. Copies go
 * through copyWithMappings so that trait set and column mappings are kept, and every scan reports
 * a tiny cost.
 */
package io.siren.federate.core.planner.rel;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTableFunction;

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

public class SearchTableScan extends TableFunctionScan {

    private SearchTableScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /** Creates a search-table-scan. */
    public static SearchTableScan create(RelOptCluster cluster, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType) {
        RelTraitSet traitSet = cluster.traitSetOf(JoinConvention.convention);
        // No column mappings are set, and the row type is used as given.
        return new SearchTableScan(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
    }

    /**
     * Row type order is the given row type's fields first, then each input's fields in input
     * order. Input fields that are internal or whose name is already present are skipped, so the
     * first occurrence of a name wins. Example: given [s], inputs [a, b] and [b, c] give [s, a, b,
     * c].
     */
    public static SearchTableScan createMerged(RelOptCluster cluster, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType) {
        RelTraitSet traitSet = cluster.traitSetOf(JoinConvention.convention);
        final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory()
                .builder();
                // copy the system field first
        for (RelDataTypeField field: rowType.getFieldList()) {
            builder.add(field.getName(), field.getType());
        }
        for (RelNode projectNode:  inputs) {
            // copy the field and ignore fields that already got added earlier
            for (RelDataTypeField field: projectNode.getRowType().getFieldList()) {
                if (!ElasticsearchTable.isInternalField(field.getName()) &&
                        ! builder.nameExists(field.getName())) {
                    builder.add(field.getName(), field.getType());
                }
            }
        }
        return new SearchTableScan(cluster, traitSet, inputs, rexCall, elementType, builder.build(), null);
    }

    /**
     * Unlike the factories, this keeps the caller's trait set and column mappings; the assertion
     * is only checked when Java assertions are enabled.
     */
    public SearchTableScan copyWithMappings(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        assert traitSet.containsIfApplicable(JoinConvention.convention);
        return new SearchTableScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Fails with IllegalArgumentException when the first operand of the call is not a
     * SearchRequestRexNode.
     */
    public SearchRequest getSearchRequest() {
        RexCall call = (RexCall) getCall();
        RexNode rexNode = call.getOperands().get(0);
        if (rexNode instanceof SearchRequestRexNode) {
            return ((SearchRequestRexNode) rexNode).getSearchRequest();
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }

    // Add a filter to the search node
    public RexNode applyQuery(QueryBuilder queryBuilder) {
        // Sets the given query on the source of the SearchRequest obtained from the first operand.
        // It then returns a new call, built by the cluster's SearchRexBuilder, with the same
        // operator and that same operand node. The cast requires the cluster's rex builder to be a
        // SearchRexBuilder.
        RexCall call = (RexCall) getCall();
        RexNode rexNode = call.getOperands().get(0);
        SearchRexBuilder rexBuilder = (SearchRexBuilder) getCluster().getRexBuilder();
        if (rexNode instanceof SearchRequestRexNode) {
            SearchRequest searchRequest = ((SearchRequestRexNode) rexNode).getSearchRequest();
            searchRequest.source().query(queryBuilder);
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
        return rexBuilder.makeCall(call.getOperator(), rexNode);
    }

    public ElasticsearchTable getFunctionDef() {
        // The table comes from the call's operator, not from its operands.
        RexCall call = (RexCall) getCall();
        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) call.getOperator();
        // Returns null when the function is not an ElasticsearchTableFunction. The operator cast above throws
        // if the operator is not a SqlUserDefinedTableFunction.
        if (! (udtf.getFunction() instanceof ElasticsearchTableFunction)) return null;
        ElasticsearchTableFunction tableFunction = (ElasticsearchTableFunction) udtf.getFunction();
        return tableFunction.getTable();
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // A constant tiny cost makes the scan itself nearly free, leaving the join choice to the
        // join nodes' costs.
        return planner.getCostFactory()
                .makeTinyCost();
    }

    @Override
    public RelNode accept(RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        // Delegates to the typed copyWithMappings, passing the raw List and Set straight through.
        return copyWithMappings(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

}
