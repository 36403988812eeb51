/*
 * Represents a table function scan in the SIREN convention whose call carries an Elasticsearch
 * search request as its first operand, wrapped in a SearchRexNode, and whose operator is a
 * user-defined table function backed by an IndexTableFunction. Instances come from
 * newWithMergedRowType, which widens the row type with fields of the inputs, or from copy, which
 * routes through copyWith. Planner rules read the request with getSearchRequest and rewrite it
 * with withQuery, which edits that request and wraps it in a new call for building a replacement
 * node. The scan reports a tiny cost to the planner.
 */
package io.siren.federate.core.planner.join2;

import io.siren.federate.core.util.AggregationsReset;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.elasticsearch.IndexTableFunction;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.rex.SearchRexNode;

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
import org.elasticsearch.search.aggregations.AggregatorFactories;

public class SirenTableFunctionScan  extends TableFunctionScan {

    /**
     * Private, so nodes are built only through newWithMergedRowType and copyWith.
     */
    private SirenTableFunctionScan(RelOptCluster cluster,
                            RelTraitSet traitSet,
                            List<RelNode> inputs,
                            RexNode rexCall,
                            Type elementType,
                            RelDataType rowType,
                            Set<RelColumnMapping> columnMappings) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    public static SirenTableFunctionScan newWithMergedRowType(RelOptCluster cluster, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType) {
        // The trait set is always the SIREN convention, whatever traits the inputs carry.
        RelTraitSet traitSet = cluster.traitSetOf(SirenConvention.CONVENTION);

        RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
        // Fields of the given row type come first; then each input adds, in input order, the
        // fields whose names are new and not internal, so the first type seen for a name wins.
        // E.g. rowType [a, b] with one input [b, c] yields [a, b, c], with b keeping rowType's
        // type.
        for (RelDataTypeField field : rowType.getFieldList()) {
            builder.add(field.getName(), field.getType());
        }
        for (RelNode projectNode : inputs) {
            for (RelDataTypeField field : projectNode.getRowType().getFieldList()) {
                // if it's an internal field, or it already exists in the existing builder, don't add it
                if (IndexTable.isInternalField(field.getName()) || builder.nameExists(field.getName())) {
                    continue;
                }
                builder.add(field.getName(), field.getType());
            }
        }
        rowType = builder.build();
        // No column mappings are recorded for the merged row type.
        return new SirenTableFunctionScan( cluster,  traitSet, inputs, rexCall, elementType, rowType, null);
    }

    public SirenTableFunctionScan copyWith(RelTraitSet traitSet,
                                    List<RelNode> inputs,
                                    RexNode rexCall,
                                    Type elementType,
                                    RelDataType rowType,
                                    Set<RelColumnMapping> columnMapping) {
        // Only checked when assertions are enabled; copies must stay in the SIREN convention.
        assert traitSet.containsIfApplicable(SirenConvention.CONVENTION);
        return new SirenTableFunctionScan(getCluster(), traitSet, inputs, rexCall, elementType,
                rowType, columnMapping);
    }

    public SearchRequest getSearchRequest() {
        // The call's first operand must be a SearchRexNode; anything else throws.
        RexCall call = (RexCall)getCall();
        RexNode rexNode = call.getOperands().get(0);
        if (rexNode instanceof SearchRexNode) {
            return ((SearchRexNode)rexNode).getSearchRequest();
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }

    /**
     * Returns a modified RexNode with the query and aggregations set to the call to the TableFunctionScan.
     *
     * @param queryBuilder the modified query
     * @param aggs the modified aggregations if they exist
     * @return a re-written RexNode for the current Join
     */
    public RexNode withQuery(QueryBuilder queryBuilder, AggregatorFactories.Builder aggs) {
        RexCall call = (RexCall) getCall();
        RexNode rexNode = call.getOperands().get(0);
        // The cluster's RexBuilder must be a SearchRexBuilder for this cast to succeed.
        SearchRexBuilder rexBuilder = (SearchRexBuilder)getCluster().getRexBuilder();
        if (rexNode instanceof SearchRexNode) {
            SearchRexNode rex = (SearchRexNode)rexNode;
            SearchRequest searchRequest = rex.getSearchRequest();
            // This sets the query on the request held by the existing SearchRexNode, so the
            // current node sees the change too; the returned call wraps that same operand.
            searchRequest.source().query(queryBuilder);
            // Null aggs leaves existing aggregations untouched; otherwise old aggregations are
            // cleared before the new builder is set, so none survive.
            if (aggs != null) {
                AggregationsReset.clearAggregations(searchRequest.source());
                searchRequest.source().aggregationsBuilder(aggs);
            }
            return rexBuilder.makeCall(call.getOperator(), rexNode);
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }

    public IndexTable getTableDefinition() {
        RexCall call = (RexCall) getCall();
        // The operator is cast to SqlUserDefinedTableFunction; only an IndexTableFunction behind
        // it yields a table, and other functions throw.
        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction)call.getOperator();
        if (udtf.getFunction() instanceof IndexTableFunction) {
            return ((IndexTableFunction)udtf.getFunction()).getTable();
        }
        throw new IllegalArgumentException("Unknown TableFunction " + udtf.getFunction().getClass());
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // A tiny constant cost, independent of inputs and row count.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelNode accept(RelShuttle shuttle) {
        // The static type of this selects the shuttle's TableFunctionScan overload.
        return shuttle.visit(this);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet,
                                  List<RelNode> inputs,
                                  RexNode rexCall,
                                  Type elementType,
                                  RelDataType rowType,
                                  Set<RelColumnMapping> columnMapping) {
        // Delegates so planner copies remain SirenTableFunctionScan instances under the same
        // convention assertion.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMapping);
    }
}
