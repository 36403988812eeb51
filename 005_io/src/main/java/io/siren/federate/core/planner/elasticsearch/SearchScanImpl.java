/*
 * Builds the concrete Elasticsearch search request for a table scan. It takes the search request
 * that TableSearchScan built from the call, points it at the table's concrete indices and passes
 * in the federate job id. If the table has a point-in-time id, request caching is switched off.
 * The keep-alive from the table settings is applied only when the request has no point-in-time
 * builder. The scan reports zero self cost, has no output data id and merges nothing on visit.
 */
package io.siren.federate.core.planner.elasticsearch;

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
import org.elasticsearch.action.search.SearchAction;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.table.ElasticsearchTable;

/**
 * Implementation of a fetch from Elasticsearch.
 */
public class SearchScanImpl extends TableSearchScan {

    private SearchScanImpl(
            final RelOptCluster cluster,
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public SearchScanImpl(final TableSearchScan tableSearchScan) {
        // This copy passes no inputs and, unlike the TableSearchScan copy constructor, carries
        // over neither the joins nor the collector settings. The superclass constructor rebuilds
        // the search request from the call.
        this(tableSearchScan.getCluster(), tableSearchScan.getTraitSet(), Collections.emptyList(),
                tableSearchScan.getCall(), tableSearchScan.getElementType(),
                tableSearchScan.getRowType(), tableSearchScan.getElasticsearchTable());
    }

    /**
     * Ignores columnMappings and drops joins and collector settings, but it returns a
     * SearchScanImpl, so copies keep this subtype and its request building.
     */
    @Override
    public SearchScanImpl copyWith(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings) {
        return new SearchScanImpl(
                getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(final PlanBuilder planBuilder) {
        // The request from getSearchRequest is handed to the builder together with the plan's
        // client and the search action.
        final org.elasticsearch.action.search.f requestBuilder = new org.elasticsearch.action.search.f(
                planBuilder.getClient(),
                SearchAction.INSTANCE,
                getSearchRequest());
        ((org.elasticsearch.action.search.e) requestBuilder.request()).indices(table.getConcreteIndices());
        // A table holding a point-in-time id gets a request with request caching disabled.
        if (getElasticsearchTable().getPointInTimeId() != null) {
            ((org.elasticsearch.action.search.e) requestBuilder.request()).requestCache(false);
        }
        requestBuilder.a(planBuilder.getFederateContext().getJobId());

        // This checks the request's own point-in-time builder, not the table's id. The table
        // keep-alive is passed only when there is no point-in-time builder; otherwise the
        // builder's no-argument call is made instead.
        if (((org.elasticsearch.action.search.e) requestBuilder.request()).pointInTimeBuilder() == null) {
            requestBuilder.b(table.getSettings().getKeepAlive());
        }
        else {
            requestBuilder.a();
        }

        return requestBuilder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Always empty, whereas TableSearchScan builds a TableSearchScanDataId, so this scan's
        // output carries no identifier.
        return Optional.empty();
    }

    /**
     * Accepts any rel without error, whereas TableSearchScan throws for anything that is not a
     * TableSearchScan.
     */
    @Override
    public void visit(ElasticsearchRel that) {
        // nothing to merge
    }

    /**
     * Both components are zero, so choosing this node adds nothing to a plan's cost.
     */
    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, final RelMetadataQuery mq) {
        final double networkCost = 0.0;
        final double ioCost = 0;
        return ((CostFactory)planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    /**
     * Routes Calcite's copy through copyWith so that planner copies stay SearchScanImpl.
     */
    @Override
    public TableFunctionScan copy(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
