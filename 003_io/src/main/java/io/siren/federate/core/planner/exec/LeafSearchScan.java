/*
 * A search scan that never has inputs: the constructor always passes an empty list, and copyWith
 * ignores the inputs it is given. toActionRequestBuilder hands the scan's own request to the
 * builder and sets indices and types from the table. The scan reports no data output id and
 * mergeWith does nothing, so it takes no part in collector merging.
 */
package io.siren.federate.core.planner.exec;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.planner.schema.SearchTable;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Search scan without inputs; the request cache is disabled when the table has DLS/FLS.
 */
public class LeafSearchScan extends TableSearchScan {

    public LeafSearchScan(
            RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall,
            Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        super(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public LeafSearchScan copyWith(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Collector settings are not carried over to the copy.
        return new LeafSearchScan(getCluster(),
                traitSet, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public ActionRequestBuilder toActionRequestBuilder(ScanImplementor implementor) {
        org.elasticsearch.action.search.n builder = new org.elasticsearch.action.search.n(implementor.getClient(),
                org.elasticsearch.action.search.l.a, getSearchRequest());
        builder.a().setIndices(elasticsearchTable.getIndices());
        builder.a().setTypes(elasticsearchTable.getTypes());
        builder.a(elasticsearchTable.getSearchOptions());
        // Only null is tested, so an empty DLS/FLS list still turns the cache off.
        if (getElasticsearchTable().getDlsFls() != null) {
            builder.a().setRequestCache(false);
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Empty, so any caller that requires an output id with orElseThrow fails on this scan.
        return Optional.empty();
    }

    /**
     * Overridden as a no-op, which avoids the parent's merge, since that merge calls merge on this
     * scan's collector settings.
     */
    @Override
    public void mergeWith(DistributedConvention rel) {

    }

    /**
     * Routes planner copies through copyWith, so they stay LeafSearchScan without inputs.
     */
    @Override
    public TableFunctionScan copy(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
