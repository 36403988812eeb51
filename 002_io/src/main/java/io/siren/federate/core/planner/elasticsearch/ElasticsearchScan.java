/*
 * Plans a leaf search over an Elasticsearch table and turns it into a search request for the
 * table's indices and context ids. It never has inputs, never carries a data output id and has
 * nothing to rewrite, so the implementor gives it its own task node every time.
 */
package io.siren.federate.core.planner.elasticsearch;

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

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.table.ElasticsearchTable;

public class ElasticsearchScan extends ElasticsearchRel2 {

    public ElasticsearchScan(RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        // A scan is always a leaf, so its inputs are fixed to an empty list.
        super(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public ElasticsearchScan copyWith(RelTraitSet relTraitSet, List<RelNode> list, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // The input list passed by the planner is dropped, so the scan stays a leaf after any
        // copy.
        return new ElasticsearchScan(this.getCluster(), relTraitSet, rexCall, elementType, rowType, table);
    }

    @Override
    public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        org.elasticsearch.action.search.n builder = new org.elasticsearch.action.search.n(
                implementor.getClient(),
                org.elasticsearch.action.search.l.a,
                getSearchRequest()
        );
        builder.a().setIndices(table.getIndices());
        builder.a(table.getContextIds());
        // The request cache is turned off only when the settings hold a cache value; with a null
        // cache the request keeps its default caching.
        if(this.getSettings().getCache() != null) {
            builder.a().setRequestCache(false);
        }
        return builder;
    }

    @Override
    public void rewrite(ElasticsearchRel input) {
        // Nothing to rewrite
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    @Override
    public TableFunctionScan copy(RelTraitSet relTraitSet, List list, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return this.copyWith(relTraitSet, list, rexCall, elementType, rowType, columnMappings);
    }

}
