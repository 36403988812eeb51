/*
 * Plans a relation that turns a query over an Elasticsearch table into a collector task request,
 * whose output is stored under a data output identifier that other relations read. copyWith and
 * copy rebuild the node for the planner and keep its collector settings. buildRequest combines the
 * planned search request, the row type, the table and the implementor's context into a
 * CollectorRequestBuilder.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.execution.tuple.Tuple;
import io.siren.federate.core.planner.PlannerException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;

import io.siren.federate.core.action.task.collector.CollectorAction;
import io.siren.federate.core.action.task.collector.CollectorRequestBuilder;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.vector.read.VectorFactory;
import io.siren.federate.core.planner.table.ElasticsearchTable;

public class ElasticsearchCollector extends ElasticsearchRel2 {

    public ElasticsearchCollector(RelOptCluster cluster, RelTraitSet traits, List<RelNode> list, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traits, list, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public ElasticsearchCollector copyWith(RelTraitSet relTraitSet, List<RelNode> list, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        ElasticsearchCollector copy = new ElasticsearchCollector(getCluster(), relTraitSet, list, rexCall, elementType, rowType, table);
        // Collector settings are not a constructor argument, so they must be copied explicitly; a
        // copy without them would fail in buildRequest with a PlannerException.
        copy.setCollectorSettings(this.getCollectorSettings());
        return copy;
    }

    @Override
    public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        CollectorRequestBuilder builder = new CollectorRequestBuilder(implementor.getClient(), CollectorAction.INSTANCE);
        builder.setTupleType(Tuple.class);

        // Only the indices options and the query are taken from the planned search request; no
        // other part of its source is passed to the collector.
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        builder.setIndices(table.getIndices());
        builder.setQuery(getSearchRequest().source().query());
        builder.setMetadata(VectorFactory.toMetadata(this.getRowType().getFieldList()));
        builder.setLimiter(implementor.getFederateContext().getLimiter());
        // The data output id and the collector settings are preconditions: a relation without
        // either fails here with a PlannerException when its request is built, not earlier during
        // planning.
        DataId dataOutputId = this.getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        if (this.getCollectorSettings() == null) throw new PlannerException("This relation expects a collector settings");
        builder.setCollectorSettings(this.getCollectorSettings());
        builder.setContextIds(table.getContextIds());
        builder.setCancellable(implementor.getFederateContext().getCancellable());
        return builder;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet relTraitSet, List list, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return this.copyWith(relTraitSet, list, rexCall, elementType, rowType, columnMappings);
    }

}
