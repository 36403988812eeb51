/*
 * Physical relation that sends its search request directly as an Elasticsearch search over the
 * table's indices, with no inputs and no output data. When the request has no point in time, it
 * uses the point in time ID from the table's search parameters; otherwise it calls
 * keepPointInTime. The request cache follows the table's setting, and the reported cost is zero
 * network and zero IO.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.client.search.ElasticsearchRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.CostFactory;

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
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;

public class PointInTimeRel extends SearchTaskRel {

    private PointInTimeRel(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Copies the cluster, traits, call, types and table from another search relation but drops its
     * inputs, so the new relation starts with none.
     */
    public PointInTimeRel(SearchTaskRel other) {
        super(
                other.getCluster(),
                other.getTraitSet(),
                Collections.emptyList(),
                other.getCall(),
                other.getElementType(),
                other.getRowType(),
                other.getElasticsearchTable());
    }

    @Override
    public PointInTimeRel copyWithTraits(
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            Set<RelColumnMapping> columnMappings) {
        // Unlike the copy constructor, this keeps whatever inputs it is given.
        return new PointInTimeRel(
                getCluster(),
                traitSet,
                inputs,
                rexCall,
                elementType,
                rowType,
                table);
    }

    @Override
    public ActionRequestBuilder toRequestBuilder(PhysicalImplementor implementor) {
        ElasticsearchRequestBuilder builder = new ElasticsearchRequestBuilder(
                implementor.getClient(),
                SearchAction.INSTANCE,
                getSearchRequest());
        builder.request().indices(table.getIndices());
        // Any non-null request cache value on the table is applied to the request. A null value
        // leaves the request default.
        if (getElasticsearchTable().getRequestCache() != null) {
            builder.request().requestCache(getElasticsearchTable().getRequestCache());
        }
        builder.setJobId(implementor.getContext().getJobId());
        // The table's point in time ID is applied only when the request has no point in time of
        // its own.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.setPointInTimeId(table.getSearchParams().getPointInTimeId());
        } else {
            builder.keepPointInTime();
        }
        return builder;
    }

    /**
     * Always empty, so this relation exposes no output data ID to other relations.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    /**
     * Does nothing, so any input passed here is ignored.
     */
    @Override
    public void setInput(ElasticsearchRel input) {
    }

    /**
     * Reports zero network and zero IO cost, whatever the query or row count.
     */
    public RelOptCost computeSelfCost(
            RelOptPlanner planner,
            RelMetadataQuery mq) {
        double networkCost = 0;
        double ioCost = 0;
        return ((CostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

}
