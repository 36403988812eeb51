/*
 * Turns a table search scan into a federate SearchRequestBuilder that runs SearchProjectTask. The
 * builder carries the query, the row type's field names and the scan's collector settings, and
 * results are written under the scan's data output id. Collector settings are not a constructor
 * argument, so copyWith passes them on by reference, and copy delegates to copyWith so they
 * survive planner copies. toActionRequestBuilder throws PlannerException while the settings are
 * still null.
 */
package io.siren.federate.core.planner.exec;

import io.siren.federate.core.action.collector.search.SearchAction;
import io.siren.federate.core.action.collector.search.SearchRequestBuilder;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.data.projection.ProjectionUtils;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.schema.SearchTable;
import io.siren.federate.core.search.SearchProjectTask;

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
 * Search scan that projects its rows into a data output through its collector settings.
 */
public class CollectorScan extends TableSearchScan {

    /**
     * Creates a scan with no inputs through the parent constructor that supplies an empty input
     * list.
     */
    public CollectorScan(
            RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall,
            Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Keeps the given inputs; the parent clones the search request and reads the request id from
     * the rexCall.
     */
    public CollectorScan(
            RelOptCluster cluster, RelTraitSet traits, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        super(cluster, traits, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public CollectorScan copyWith(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        CollectorScan copy = new CollectorScan(getCluster(),
                traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
        // The settings object is shared with the original, not copied, so a later mergeWith on
        // either scan changes both. Without this line the copy would fail in
        // toActionRequestBuilder.
        copy.setCollectorSettings(getCollectorSettings());
        return copy;
    }

    @Override
    public ActionRequestBuilder toActionRequestBuilder(ScanImplementor implementor) {
        SearchRequestBuilder builder = new SearchRequestBuilder(
                implementor.getClient(),
                SearchAction.INSTANCE
        );

        builder.setTaskClass(SearchProjectTask.class);
        // Only the indices options and the query are taken from the cloned request. Indices and
        // types come from the table, and no other part of the request source is passed on.
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        builder.setIndices(elasticsearchTable.getIndices());
        builder.setTypes(elasticsearchTable.getTypes());
        builder.setQuery(getSearchRequest().source().query());
        builder.setFields(ProjectionUtils.fieldNames(getRowType().getFieldList()));
        builder.setUser(implementor.getRequestContext().getUser());

        // The inherited getDataOutputId always returns a value, so this throw only guards against
        // an override that returns empty.
        DataId dataOutputId = getDataOutputId()
            .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);

        // This check runs after the data output id is built, so with null settings the id is first
        // computed with a null collector class and then this throws.
        if (getCollectorSettings() == null) {
            throw new PlannerException("This relation expects a collector settings");
        }
        builder.setCollectorSettings(getCollectorSettings());

        builder.setSearchOptions(elasticsearchTable.getSearchOptions());
        builder.setJobId(implementor.getRequestContext().getJobId());

        return builder;
    }

    /**
     * Routes Calcite's copy through copyWith so planner copies stay CollectorScan and keep their
     * settings.
     */
    @Override
    public TableFunctionScan copy(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

}
