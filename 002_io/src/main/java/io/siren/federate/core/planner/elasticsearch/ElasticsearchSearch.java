/*
 * Plans a search over an Elasticsearch table that may have inputs, such as collectors whose output
 * its join clauses read. Its request is built the same way as a scan's, against the table's
 * indices and context ids, except that request caching is always off. Like a scan, it has no data
 * output id and no rewrite of its own.
 */
package io.siren.federate.core.planner.elasticsearch;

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

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.table.ElasticsearchTable;

/**
 * Elasticsearch search for joins.
 *
 */
public class ElasticsearchSearch extends ElasticsearchRel2 {

    public ElasticsearchSearch(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public ElasticsearchSearch copyWith(RelTraitSet relTraitSet, List<RelNode> list, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Unlike a scan, the copy keeps the input list it is given, and the query rewriter later
        // searches that list for join sources.
        ElasticsearchSearch rel = new ElasticsearchSearch(getCluster(), relTraitSet, list, rexCall, elementType, rowType, table);

        return rel;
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
        // Caching is disabled unconditionally here, whereas the scan disables it only when a cache
        // setting is present.
        builder.a().setRequestCache(false);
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
        return copyWith(relTraitSet, list, rexCall, elementType, rowType, columnMappings);
    }

}
