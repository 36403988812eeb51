/*
 * Scan whose request is a search action run as a ProjectTask, sending its projected rows under a
 * data output id and using a collector configured by its CollectorSettings. withTraits and copy
 * rebuild the scan and carry the collector settings across, so settings set once survive planner
 * copies. buildRequest then reads those settings together with the table and the search request
 * parsed by TableSearchScan. The settings must be set before buildRequest runs, or planning fails.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.join.CollectorSettings;
import io.siren.federate.core.action.join.search.SearchAction2;
import io.siren.federate.core.action.join.search.SearchActionBuilder;
import io.siren.federate.core.data.column.RowTypeConverter;
import io.siren.federate.core.search.project.ProjectTask;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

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

/**
 * A table scan that needs to send data over to a shard, data is collected onto a node or the coordinator
 */
public class CollectingSearchScan extends TableSearchScan {

    @Override
    public CollectingSearchScan withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Passes the inputs through, unlike the base withTraits, which drops them. The settings
        // object is assigned by reference, so the copy and this scan share it.
        final CollectingSearchScan copy = new CollectingSearchScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setCollectorSettings(getCollectorSettings());
        return copy;
    }

    public CollectingSearchScan(RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, rexCall, elementType, rowType,  elasticsearchTable);
    }

    public CollectingSearchScan(RelOptCluster cluster, RelTraitSet traits, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traits, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }


    @Override public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        final SearchActionBuilder builder = new SearchActionBuilder(implementor.getClient(), SearchAction2.INSTANCE);
        builder.setTaskClass(ProjectTask.class);
        // Only the indices options and the query come from the parsed search request. Indices,
        // types and routing come from the table.
        builder.setIndicesOptions(searchRequest.indicesOptions());
        builder.setIndices(table.getIndices());
        builder.setTypes(table.getTypes());
        builder.setQuery(searchRequest.source().query());
        // Column types are derived from this scan's row type fields, in their declared order.
        builder.setColumnTypes(RowTypeConverter.convert(getRowType().getFieldList()));
        builder.setJobId(implementor.getJobId());
        // The id comes from getDataOutputId, which in TableSearchScan combines the projected field
        // names, the request, the table version and the collector class name.
        builder.setDataOutputId(
                getDataOutputId().orElseThrow(()->new PlannerException("This relation expects a data output identifier")));
        // A missing collector settings object is a planning error rather than something that falls
        // back to a default.
        final CollectorSettings collectorSettings = getCollectorSettings();
        if (collectorSettings == null) {
            throw new PlannerException("This relation expects a collector settings");
        }
        builder.setCollectorSettings(collectorSettings);
        builder.setRouting(table.getRouting());
        builder.setTaskTimeout(implementor.getTaskTimeout());
        return builder;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return this.withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

}
