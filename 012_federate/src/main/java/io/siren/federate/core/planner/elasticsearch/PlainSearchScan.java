/*
 * Scan variant that keeps its inputs across copies and builds a search request from the parsed one
 * over the table's indices and types, always turning the request cache off. It exposes no data
 * output id and ignores accept. It therefore neither publishes a SearchFragment nor merges
 * collector settings.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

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
import org.elasticsearch.action.search.j;
import org.elasticsearch.action.search.l;

/**
 * A table scan that does not send data over to a specific shard
 * but merges the result in the coordinator node
 */
public class PlainSearchScan extends TableSearchScan {

    @Override
    public PlainSearchScan withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Inputs are kept, but collector settings are not copied to the new node.
        final PlainSearchScan rel = new PlainSearchScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        return rel;
    }

    public PlainSearchScan(RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable );
    }

    public PlainSearchScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        final l builder = new l(implementor.getClient(), j.a, getSearchRequest());
        builder.a().setIndices(table.getIndices());
        builder.a().setTypes(table.getTypes());
        builder.a(table.getRouting());
        // The cache is disabled unconditionally, whatever the table's request cache setting is;
        // LeafSearchScan honours that setting instead.
        builder.a().setRequestCache(false);
        return builder;
    }

    /**
     * Returns empty instead of the SearchFragment the base class would build from fields, request,
     * table version and collector.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    /**
     * Ignores the node instead of merging its collector settings or throwing, as TableSearchScan
     * does.
     */
    @Override
    public void accept(ElasticsearchRelNode rel) {
        // no-op
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        // Delegates so the copy keeps the PlainSearchScan type and its inputs.
        return this.withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
