/*
 * Physical scan node over an IndexTable that, when executed, sends a point-in-time search over the
 * table's indices using this node's own search request. It exposes no data output id and reports a
 * zero network and zero IO self cost. Copies made by Calcite go through copy, which delegates to
 * copyScan and rebuilds the node from the cluster, the given traits and this node's table.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.searchcontext.PointInTimeSearchRequestBuilder;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Special Search Rel node to count the results of a query in Elasticsearch.
 */
public class CountRel extends TableSearchScan {

    private CountRel(RelOptCluster cluster,
                     RelTraitSet traitSet,
                     List<RelNode> inputs,
                     RexNode rexCall,
                     Type elementType,
                     RelDataType rowType,
                     IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Builds from another scan's cluster, traits, call, element type, row type and index table,
     * but always with an empty input list, so none of the other scan's inputs are carried over.
     */
    public CountRel(TableSearchScan other) {
        super(other.getCluster(), other.getTraitSet(), Collections.emptyList(), other.getCall(),
            other.getElementType(), other.getRowType(), other.getIndexTable());
    }

    /**
     * The column mappings argument is ignored; the copy keeps this node's table and takes
     * everything else from the arguments.
     */
    @Override
    public CountRel copyScan(RelTraitSet traitSet, List<RelNode> inputs,
                             RexNode rexCall, Type elementType, RelDataType rowType,
                             Set<RelColumnMapping> columnMappings) {
        return new CountRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
    }

    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        PointInTimeSearchRequestBuilder builder =
            new PointInTimeSearchRequestBuilder(esContext.getClient(), getSearchRequest());
        builder.request().indices(table.getIndices());
        // The request cache is turned off only when the index table reports index names; with null
        // names the request keeps whatever cache setting it already had.
        if (getIndexTable().getIndexNames() != null) {
            builder.request().requestCache(false);
        }
        builder.withJobId(reqContext.getJobId());
        // A request without a point-in-time builder gets one built from the table's encoded
        // context ids; if it already has one, profiling is switched on instead and the existing
        // point in time is not touched.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.withPointInTime(table.getContextIds().encodeToString());
        } else {
            builder.withProfile();
        }
        return builder;
    }

    /**
     * With no data output id this node cannot be the input of a data-driven join query: each query
     * builder in ElasticJoinRewriter throws a PlannerException for such an input.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    @Override
    public void addInput(ElasticsearchRel rel) {
        // no-op: the inputs of this scan are not updated manually
    }

    /**
     * Both cost components are zero. The cast requires the planner's cost factory to be a
     * SirenCostFactory; any other factory raises a ClassCastException.
     */
    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery metadataQuery) {
        final double networkCost = 0d;
        final double ioCost = 0d;
        return ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet,
                                  List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
