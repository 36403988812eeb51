/*
 * Leaf scan with no inputs that builds a search request from the parsed one, over the table's
 * indices and types. It applies the table's request cache setting only when one is defined. It
 * reports no data output id, and accept ignores any node passed to it.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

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
import org.elasticsearch.action.search.j;
import org.elasticsearch.action.search.l;

public class LeafSearchScan extends TableSearchScan {

    @Override
    public LeafSearchScan withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // The inputs argument is ignored and the constructor always passes an empty list, so every
        // copy stays a leaf. Collector settings are not carried over.
        return new LeafSearchScan(getCluster(), traitSet, rexCall, elementType, rowType, table);
    }

    public LeafSearchScan(RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        final l builder = new l(implementor.getClient(), j.a, getSearchRequest());
        builder.a().setIndices(table.getIndices());
        builder.a().setTypes(table.getTypes());
        builder.a(table.getRouting());
        // The table's request cache setting is applied only when it is non-null. Otherwise no
        // cache setting is applied here.
        if (getTable().getRequestCache() != null) {
            builder.a().setRequestCache(getTable().getRequestCache());
        }
        return builder;
    }

    /**
     * Overrides the base version, which would always build a SearchFragment from the row type,
     * request, table version and collector.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        // this leaf is not expected to output to another leaf
        return Optional.empty();
    }

    /**
     * Unlike TableSearchScan, a merge is silently ignored instead of merging collector settings or
     * throwing a PlannerException.
     */
    @Override
    public void accept(ElasticsearchRelNode rel) {
        // no-op
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return this.withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
