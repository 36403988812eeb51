/*
 * Defines a scan that runs its stored search request as a plain Elasticsearch search with request
 * caching always off, and exposes no data output for other nodes. It keeps its joins on copy and
 * ignores attach. Its cost is only the selection IO, with the projection part of its composite
 * cost fixed at zero.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.io.spi.DataId;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.SearchCost;
import io.siren.federate.core.planner.SearchCostFactory;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.statistics.QueryStatistics;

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
 * Relational expression representing a scan of an Elasticsearch type.
 */
public class SearchRel2 extends JoinBase {

    /**
     * Unlike JoinRel, no physical fields are passed to JoinBase here.
     */
    private SearchRel2(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public SearchRel2(TableSearchScan other) {
        super(other);
    }

    @Override
    public SearchRel2 copyWith(
            final RelTraitSet newTraitSet,
            final List<RelNode> inputs,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> set) {
        // Only joins are carried over; task settings are not copied, and buildRequest does not
        // read them.
        var clone =
                new SearchRel2(this.getCluster(), newTraitSet, inputs, call, elementType, rowType, table);
        clone.setJoins(this.joins);
        return clone;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ActionRequestBuilder buildRequest(final Implementor implementor) {
        // The scan's own search request is wrapped, so its query and runtime mappings are sent
        // unchanged.
        var builder =
                new org.elasticsearch.action.search.e(implementor.getClient(), SearchAction.INSTANCE, this.getSearchRequest());
        builder.request().indices(this.table.getConcreteIndexes());
        // Unlike EmptySearchRel, caching is disabled on every request regardless of the table's
        // field names.
        builder.request().requestCache(false);
        builder.a(implementor.getRequestContext().getJobId());
        // A point in time already present on the request takes precedence over the table's one.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.b(this.table.getContextIds().getPointInTime());
        } else {
            builder.a();
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // No data id is exposed, so this scan's results are not stored for other nodes to read.
        return Optional.empty();
    }

    @Override
    public void attach(final ElasticsearchRel rel) {
    }

    @Override
    public RelOptCost computeSelfCost(
            final RelOptPlanner planner, final QueryStatistics smq) {
        // Only selection IO is estimated; both network parts and projection IO are zero, so the
        // scan's cost grows with estimateIOCost alone.
        final double selectNet = 0;
        final double selectIO = this.estimateIOCost(smq);

        final double projectNet = 0;
        final double projectIO = 0;
        final var selectCost = (SearchCost) ((SearchCostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        final var projectCost = (SearchCost) ((SearchCostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(
            final RelTraitSet traitSet,
            final List list,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set set) {
        // The raw-typed Calcite copy hook delegates to copyWith, so copies stay SearchRel2 with
        // their joins.
        return copyWith(traitSet, list, call, elementType, rowType, set);
    }

}
