/*
 * Physical relation for a plain search on its table's indices: toSearchRequest wraps the node's
 * existing search request rather than building a task request, it reports no data output, ignores
 * rels passed to acceptRel, and its cost counts only the scan's select I/O. Copies carry over
 * properties only.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.client.search.EsRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.planner.types.ElasticsearchTable;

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
import org.elasticsearch.tasks.TaskId;

public class ScanRel extends MultiInputRel {
    /**
     * Used by copyWithTraits; unlike JoinRel, no project fields are passed.
     */
    private ScanRel(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
                    Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public ScanRel(final DeweyPathNode other) {
        super(other);
    }

    @Override
    public ScanRel copyWithTraits(final RelTraitSet traitSet,
                                  final List<RelNode> inputs,
                                  final RexNode rexCall,
                                  final Type elementType,
                                  final RelDataType rowType,
                                  final Set<RelColumnMapping> columnMappings) {
        // Only properties are copied onto the new node.
        final ScanRel copy = new ScanRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setProperties(properties);
        return copy;
    }

    @Override
    public ActionRequestBuilder toSearchRequest(final PlannerServices esContext,
                                                final RequestContext reqContext,
                                                final TaskId plannerTaskId) {
        final EsRequestBuilder builder = new EsRequestBuilder(esContext.getClient(), getSearchRequest());
        // Indices come from the table, replacing any set on the wrapped request.
        builder.request().indices(table.getIndices());
        // The shard request cache is turned off for this search.
        builder.request().requestCache(false);
        builder.setSearchTimeout(reqContext.getSearchTimeout());
        builder.setPlannerTaskId(plannerTaskId);
        // Without a point in time on the request, the search is tied to the table's search context
        // id; with one, the request's own point in time is used instead.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.setContextId(table.getSearchContext().getContextId());
        } else {
            builder.useRequestPointInTime();
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Unlike JoinRel, which throws when its data output id is missing, a scan reports none.
        return Optional.empty();
    }

    /**
     * Rels offered to a scan are ignored.
     */
    @Override
    public void acceptRel(final ElasticsearchRel rel) {
    }

    @Override
    public RelOptCost computeCost(final RelOptPlanner planner,
                                  final MetadataQuery mq) {
        final double selectNet = 0d;
        // Only scanning is charged: a scan estimated at 500 costs a select part of 0 network and
        // 500 I/O plus a project part of 0 and 0.
        final double selectIO = estimateScanSize(mq);
        final double projectNet = 0d;
        final double projectIO = 0d;
        final Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        final Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(final RelTraitSet traitSet, final List inputs, final RexNode rexCall,
                                  final Type elementType, final RelDataType rowType, final Set columnMappings) {
        // The raw-typed Calcite copy delegates to copyWithTraits so both paths keep the
        // properties.
        return copyWithTraits(traitSet, inputs, rexCall, elementType, rowType,
                columnMappings);
    }
}
