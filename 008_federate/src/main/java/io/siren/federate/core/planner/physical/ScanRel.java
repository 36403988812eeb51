/*
 * Physical scan over an IndexTable that executes as a point-in-time search over the table's
 * indices, with the request cache always disabled. It yields no data output id, so it cannot feed
 * a data-driven join query, and its cost is a CompositeCost whose select part is the IO cost of
 * its joins while every network and projection component is zero. Copies keep this node's join
 * list.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.searchcontext.PointInTimeSearchRequestBuilder;

import java.lang.reflect.Type;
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Relational Expression scanning some collection, backed by Elasticsearch Search.
 */
public class ScanRel extends JoinCostScan {

    private ScanRel(RelOptCluster cluster,
                    RelTraitSet traitSet,
                    List<RelNode> inputs,
                    RexNode rexCall,
                    Type elementType,
                    RelDataType rowType,
                    IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public ScanRel(TableSearchScan other) {
        super(other);
    }

    /**
     * Rebuilds the node from the arguments and this node's table, ignoring the column mappings,
     * and passes this node's joins on to the copy, whose select cost is computed from them.
     */
    @Override
    public ScanRel copyScan(RelTraitSet traitSet, List<RelNode> inputs,
                            RexNode rexCall, Type elementType, RelDataType rowType,
                            Set<RelColumnMapping> columnMappings) {
        ScanRel copy =
            new ScanRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        PointInTimeSearchRequestBuilder builder =
            new PointInTimeSearchRequestBuilder(esContext.getClient(), getSearchRequest());
        builder.request().indices(table.getIndices());
        // Unlike the count scan, the cache is turned off whatever the index table reports.
        builder.request().requestCache(false);
        builder.withJobId(reqContext.getJobId());
        // A point in time from the table's encoded context ids is attached only if the request has
        // none; otherwise profiling is enabled instead.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.withPointInTime(table.getContextIds().encodeToString());
        } else {
            builder.withProfile();
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    @Override
    public void addInput(ElasticsearchRel rel) {
        // no-op: the inputs of this scan are not updated manually
    }

    /**
     * Select IO is the join IO cost and every other component is zero. For example, a single
     * BroadcastJoin over a left field of cardinality 200 gives a select cost of network 0 and IO
     * 200, and a project cost of 0 and 0.
     */
    @Override
    public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata statistics) {
        final double selectNet = 0d;

        double selectIO = joinIoCost(statistics);

        final double projectNet = 0d;
        final double projectIO = 0d;

        Cost selectCost =
            ((SirenCostFactory) planner.getCostFactory())
                .makeCost(selectNet, selectIO);

        Cost projectCost =
            ((SirenCostFactory) planner.getCostFactory())
                .makeCost(projectNet, projectIO);

        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet,
                                  List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
