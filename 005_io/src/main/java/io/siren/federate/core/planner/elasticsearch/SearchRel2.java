/*
 * Models a plain search over an Elasticsearch table that produces no data output, so PlanBuilder
 * gives each instance its own node and never merges it. createRequestBuilder wraps the stored
 * search request, sets the table's indices and turns off the request cache. It then passes the job
 * id and the data ids of nested loop join inputs to the builder. estimateCost charges only the
 * join IO of the select phase. copyWith carries over the joins.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.TwoPhaseCost;
import io.siren.federate.core.planner.table.ElasticsearchTable;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.data.DataId;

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
import org.elasticsearch.action.search.SearchAction;

/**
 * Relational expression representing a search over an Elasticsearch table,
 * executed as a search request.
 */
public class SearchRel2 extends JoinCostScan {

    /**
     * Used by copyWith. The public constructor builds from another scan.
     */
    private SearchRel2(RelOptCluster cluster,
                       RelTraitSet traitSet,
                       List<RelNode> inputs,
                       RexNode rexCall,
                       Type elementType,
                       RelDataType rowType,
                       ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public SearchRel2(TableSearchScan other) {
        super(other);
    }


    @Override
    public SearchRel2 copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        SearchRel2 copy = new SearchRel2(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setJoins(joins);

        return copy;
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(PlanBuilder implementor) {
        org.elasticsearch.action.search.f builder = new org.elasticsearch.action.search.f(implementor.getClient(),
                SearchAction.INSTANCE, getSearchRequest());
        ((org.elasticsearch.action.search.e) builder.request()).indices(table.getIndexNames());
        ((org.elasticsearch.action.search.e) builder.request()).requestCache(false);
        builder.a(implementor.getFederateContext().getJobId());
        // The builder call made here depends on whether the search request already carries a point
        // in time builder. Without one, the table's registry wrapper from the planner context is
        // passed.
        if (((org.elasticsearch.action.search.e) builder.request()).pointInTimeBuilder() == null) {
            builder.b(table.getPlannerContext().getRegistryWrapper());
        } else {
            // the request already has a point in time:
            builder.a();
        }

        // Only direct NestedLoopJoinRel inputs contribute ids, in input order.
        DataId[] dataIds = DataIds.collectInputDataIds(this);
        builder.a(dataIds);

        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // This search writes no data output. As a result, PlanBuilder never looks it up in its
        // cache, and rewriteWith methods in QueryRewriter cannot use it as a join input.
        return Optional.empty();
    }

    /**
     * With no data output id, PlanBuilder never folds another relation into this one, so merging
     * has nothing to do here.
     */
    @Override
    public void visit(ElasticsearchRel rel) {

    }

    @Override
    public RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery mq) {
        // The select phase pays only join IO. The project phase is zero in both network and IO,
        // unlike CollectorRel2, which pays for writing its output.
        double selectNet = 0d;
        double selectIO = computeJoinIO(mq);

        double projectNet = 0d;
        double projectIO = 0d;

        Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new TwoPhaseCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        // The raw-typed Calcite copy delegates to copyWith, so the joins are kept on either path.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
