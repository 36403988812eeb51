/*
 * Models a search over an Elasticsearch table whose projected fields are written to a data output,
 * and turns it into a search request and a two-phase cost. createRequestBuilder needs collector
 * settings and a data output id. It fills the request from the table, the stored search request,
 * the planner context and the data ids that DataIds gathers from nested loop join inputs.
 * estimateCost splits the price into a select phase charged with join IO and a project phase. The
 * project phase's network cost depends on the collector class, and its IO grows with each
 * projected non-meta field. copyWith carries over the collector settings and joins, so copies plan
 * the same way.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.request.search.SearchActions;
import io.siren.federate.core.action.request.search.SearchRequestBuilder;
import io.siren.federate.core.h.search.SearchProjectTask;
import io.siren.federate.core.h.search.SearchProjectTask2;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.collector.broadcast.BroadcastTupleCollectorManager;
import io.siren.federate.core.io.collector.hash.HashPartitionerTupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.ElasticsearchStats;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.TwoPhaseCost;
import io.siren.federate.core.planner.table.ElasticsearchTable;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import java.lang.reflect.Type;
import java.util.List;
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
 * Relational expression representing a search over an Elasticsearch table
 * whose projected fields are collected into a data output.
 */
public class CollectorRel2 extends JoinCostScan {

    /**
     * Used by copyWith. The public constructor builds from another scan instead.
     */
    private CollectorRel2(RelOptCluster cluster,
                          RelTraitSet traitSet,
                          List<RelNode> inputs,
                          RexNode rexCall,
                          Type elementType,
                          RelDataType rowType,
                          ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public CollectorRel2(TableSearchScan other) {
        super(other);
    }

    @Override
    public CollectorRel2 copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {

        // Collector settings and joins are not constructor arguments, so they are set on the copy
        // explicitly. Without the settings, createRequestBuilder on the copy would throw a
        // PlannerException.
        CollectorRel2 copy = new CollectorRel2(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setCollectorSettings(getCollectorSettings());
        copy.setJoins(joins);

        return copy;
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(PlanBuilder implementor) {
        SearchRequestBuilder builder = new SearchRequestBuilder(implementor.getClient(), SearchActions.ACTION);
        // This check runs before any setting is read, so a relation planned without collector
        // settings fails with a PlannerException here rather than with a null dereference further
        // down.
        if (this.getCollectorSettings() == null) {
            throw new PlannerException("This relation expects a collector settings");
        }
        // INDEX_JOIN, HASH_JOIN and BROADCAST_JOIN run with SearchProjectTask2. Every other
        // algorithm type, including a null one, falls back to SearchProjectTask.
        if (this.getCollectorSettings().getAlgoType() == JoinQueryBuilder.AlgoType.INDEX_JOIN ||
                this.getCollectorSettings().getAlgoType() == JoinQueryBuilder.AlgoType.HASH_JOIN ||
                this.getCollectorSettings().getAlgoType() == JoinQueryBuilder.AlgoType.BROADCAST_JOIN) {
            builder.setTaskClass(SearchProjectTask2.class);
        } else {
            builder.setTaskClass(SearchProjectTask.class);
        }
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        builder.setIndices(table.getIndexNames());
        builder.setQuery(getSearchRequest().source().query());
        builder.setProjectedFields(getProjectFields());
        builder.setJobId(implementor.getFederateContext().getJobId());

        // The data output id is mandatory, and an empty Optional aborts planning with a
        // PlannerException.
        DataId dataOutputId = getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataId(dataOutputId);

        builder.setCollectorSettings(this.getCollectorSettings());
        builder.setPlannerContext(table.getPlannerContext());
        builder.setSettings(implementor.getFederateContext().getSettings());
        // Only direct inputs that are NestedLoopJoinRel contribute ids, in input order; with none,
        // an empty array is set.
        DataId[] dataIds = DataIds.collectInputDataIds(this);
        builder.setInputDataIds(dataIds);

        return builder;
    }

    @Override
    public RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery mq) {
        // The select phase sends nothing over the network. Its IO is the join cost computed by the
        // parent scan.
        double selectNet = 0d;
        double selectIO = computeJoinIO(mq);

        double projectNet;
        // Collector classes are compared by identity, so a subclass or any other class raises
        // IllegalArgumentException. Broadcast output is scaled by the network factor: a cost of
        // 500 with a factor of 3 gives 1,500. Hash partitioning keeps the raw cost.
        Class<? extends TupleCollectorManager> collectorClass = getCollectorSettings().getCollectorClass();
        if (collectorClass == HashPartitionerTupleCollectorManager.class) {
            projectNet = getNetworkCost(mq);
        } else if (collectorClass == BroadcastTupleCollectorManager.class) {
            ElasticsearchStats esStats = planner.getContext().unwrap(ElasticsearchStats.class);
            projectNet = getNetworkCost(mq) * esStats.getNetworkFactor();
        } else {
            throw new IllegalArgumentException("Unexpected collector class: " + collectorClass);
        }

        // IO cost of projecting the non-meta fields
        double projectIO = 0d;
        for (ProjectField field : getProjectFields()) {
            // Meta fields add nothing. For a renamed field, the row count is looked up under its
            // original field name rather than the projected name. For example, two non-meta fields
            // with 100 and 40 rows give a project IO of 140.
            if (!ElasticsearchTable.isMetaField(field.getName())) {
                String label;
                if (field instanceof RenamedField) {
                    label = ((RenamedField) field).getOriginalFieldName();
                } else {
                    label = field.getName();
                }
                double rowCount = mq.getRowCount(this, label);
                projectIO += 1d * rowCount;
            }
        }

        Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        // The two phases are kept apart in a TwoPhaseCost instead of being summed into one cost.
        return new TwoPhaseCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        // The raw-typed Calcite copy delegates to copyWith, so both copy paths keep the collector
        // settings and joins.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
