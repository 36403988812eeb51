/*
 * A search scan that can have inputs and always turns the request cache off.
 * toActionRequestBuilder hands the scan's own request to the builder and sets indices and types
 * from the table. The scan reports no data output id and ignores merges, and copyWith keeps the
 * inputs but not the collector settings.
 */
package io.siren.federate.core.planner.exec;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.planner.schema.SearchTable;

import java.lang.reflect.Type;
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
 * Search scan whose request never uses the request cache.
 */
public class UncachedSearchScan extends TableSearchScan {

    public UncachedSearchScan(
            RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall,
            Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Keeps the given inputs; copyWith uses this form so copies keep them.
     */
    public UncachedSearchScan(
            RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs,
            RexNode rexCall, Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public UncachedSearchScan copyWith(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Collector settings are not copied.
        UncachedSearchScan rel = new UncachedSearchScan(getCluster(),
                traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
        return rel;
    }

    @Override
    public ActionRequestBuilder toActionRequestBuilder(ScanImplementor implementor) {
        org.elasticsearch.action.search.n builder = new org.elasticsearch.action.search.n(implementor.getClient(),
                org.elasticsearch.action.search.l.a, getSearchRequest());
        builder.a().setIndices(elasticsearchTable.getIndices());
        builder.a().setTypes(elasticsearchTable.getTypes());
        builder.a(elasticsearchTable.getSearchOptions());
        // Set whatever the table's DLS/FLS, unlike LeafSearchScan.
        builder.a().setRequestCache(false);
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Empty, so callers that need an output id with orElseThrow fail on this scan.
        return Optional.empty();
    }

    /**
     * A no-op in place of the parent's merge of collector settings.
     */
    @Override
    public void mergeWith(DistributedConvention rel) {

    }

    /**
     * Delegates to copyWith so planner copies stay UncachedSearchScan with their inputs.
     */
    @Override
    public TableFunctionScan copy(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
