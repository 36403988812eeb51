/*
 * Physical relation that sends its search request as a plain Elasticsearch search over the table's
 * indices. The request is tagged with the job ID and the data IDs of the relation's direct inputs,
 * and the relation has no output data ID of its own. Its cost is only the select IO estimate: it
 * adds no network cost and nothing for projection.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.client.search.ElasticsearchRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostPair;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;

public class ScanRel extends AbstractElasticsearchRel {

    private ScanRel(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public ScanRel(SearchTaskRel other) {
        super(other);
    }

    @Override
    public ScanRel copyWithTraits(
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            Set<RelColumnMapping> columnMappings) {
        ScanRel copy = new ScanRel(
                getCluster(),
                traitSet,
                inputs,
                rexCall,
                elementType,
                rowType,
                table);
        copy.setInput(input);
        return copy;
    }

    @Override
    public ActionRequestBuilder toRequestBuilder(PhysicalImplementor implementor) {
        ElasticsearchRequestBuilder builder = new ElasticsearchRequestBuilder(
                implementor.getClient(),
                SearchAction.INSTANCE,
                getSearchRequest());
        builder.request().indices(table.getIndices());
        // The request cache is always disabled here, unlike PointInTimeRel, which follows the
        // table's setting.
        builder.request().requestCache(false);
        builder.setJobId(implementor.getContext().getJobId());
        // A point in time already on the request is kept. Otherwise the table's point in time ID
        // is used.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.setPointInTimeId(table.getSearchParams().getPointInTimeId());
        } else {
            builder.keepPointInTime();
        }
        // Set query input data ids
        DataId[] dataIds = DataIdCollector.collectDataIds(this);
        builder.setDataIds(dataIds);
        return builder;
    }

    /**
     * Always empty, so a scan offers no output data ID for other relations to read.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    /**
     * Does nothing, so setting an input has no effect on a scan.
     */
    @Override
    public void setInput(ElasticsearchRel input) {
    }

    @Override
    public RelOptCost estimateCost(
            RelOptPlanner planner,
            StatisticsQuery smq) {
        // The project part is zero for both network and IO, so two scans compare only on their
        // select IO estimates.
        double selectNet = 0;
        double selectIO = estimateSelectIO(smq);
        double projectNet = 0;
        double projectIO = 0;
        Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CostPair(selectCost, projectCost);
    }
}
