/*
 * Defines a join-side scan that runs as a ProjectSearchTask rather than a plain search, projecting
 * its physical fields into an output identified by a data id for other nodes to read. buildRequest
 * packs the query, runtime mappings, projection, task settings and context ids into a
 * SearchTaskRequestBuilder. computeSelfCost prices a selection part and a projection part, whose
 * network cost depends on the join algorithm. Task settings and joins are carried over on copy,
 * and both building and costing need task settings to be set.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.search.SearchTaskRequestBuilder;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.SearchCost;
import io.siren.federate.core.planner.SearchCostFactory;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.statistics.QueryStatistics;
import io.siren.federate.core.search.project.ProjectSearchTask;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.index.query.ConstantScoreQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Relational expression representing a scan of an Elasticsearch type.
 */
public class JoinRel extends JoinBase {

    private JoinRel(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            IndexTable elasticsearchTable,
            PhysicalField[] fields) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, fields);
    }

    public JoinRel(TableSearchScan other) {
        super(other);
    }

    @Override
    public JoinRel copyWith(
            final RelTraitSet newTraitSet,
            final List<RelNode> inputs,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> set) {
        // Fields pass through the constructor, but task settings and joins must be set afterwards;
        // without them a copy would fail in buildRequest and computeSelfCost.
        var clone =
                new JoinRel(
                        this.getCluster(),
                        newTraitSet, inputs, call,
                        elementType,
                        rowType,
                        this.table,
                        this.getFields());
        clone.setTaskSettings(getTaskSettings());
        clone.setJoins(this.joins);
        return clone;
    }

    @Override
    public ActionRequestBuilder buildRequest(final Implementor implementor) {
        var builder = new SearchTaskRequestBuilder(implementor.getClient(), SearchTaskAction.INSTANCE);
        builder.setTaskClass(ProjectSearchTask.class);
        builder.setIndicesOptions(this.getSearchRequest().indicesOptions());
        builder.setIndices(this.table.getConcreteIndexes());
        // When no projected field is a score field, the query is wrapped in a constant-score
        // query, with match-all standing in for a null query, so every hit gets the same score;
        // with a score field the query is sent as is.
        var projectScore = Arrays.stream(this.getFields()).anyMatch(PhysicalField::isScoreField);
        var queryBuilder = this.getSearchRequest().source().query();
        builder.setQuery(projectScore ? queryBuilder : new ConstantScoreQueryBuilder(
            queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder));
        builder.setRuntimeMappings(this.getSearchRequest().source().runtimeMappings());
        builder.setProjection(this.getFields());
        builder.setJobId(implementor.getRequestContext().getJobId());
        // A missing data output id or null task settings fails the build with a PlannerException,
        // since consumers locate this task's output by that id.
        var dataOutputId =
                this.getDataOutputId()
                        .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setOutputDataId(dataOutputId);
        if (this.getTaskSettings() == null) {
            throw new PlannerException("This relation expects a task settings");
        }
        builder.setTaskSettings(this.getTaskSettings());
        builder.setContextIds(this.table.getContextIds());
        builder.setTypes(implementor.getRequestContext().getTypes());
        return builder;
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, QueryStatistics mq) {
        final double selectNet = 0;
        // Selection has no network cost; its IO cost comes from estimateIOCost with the same
        // statistics.
        final double selectIO = this.estimateIOCost(mq);

        var algoType = this.getTaskSettings()
                .getAlgoType().orElseThrow(
                        () -> new IllegalStateException("The algo type is needed by the search task")
                );

        // Missing target nodes fail with IllegalArgumentException; their count is the node count
        // used below.
        var targetNodes = this.getTaskSettings()
                .getTargetNodes().orElseThrow(
                        () -> new IllegalArgumentException("Expected target nodes")
                );

        // total number of nodes
        var numberOfNodes = targetNodes.length;

        var estimatedRowCount = this.estimateTransferCost(mq);

        double projectNet;
        // Estimated rows are scaled by how many nodes receive them: HASH_JOIN sends them once,
        // INDEX_JOIN and BROADCAST_JOIN send them to every target node, and ROUTING_JOIN sends
        // them to the smaller of the distinct index count over the target shards and the node
        // count. For 1000 rows, 4 nodes and shards over 2 indices, this gives 1000, 4000 and 2000.
        switch (algoType) {
            case HASH_JOIN -> projectNet = estimatedRowCount;
            case INDEX_JOIN, BROADCAST_JOIN -> projectNet = estimatedRowCount * numberOfNodes;
            case ROUTING_JOIN -> {

                var targetShards = this.getTaskSettings()
                        .getTargetShards().orElseThrow(
                                () -> new IllegalArgumentException("Expected target shards")
                        );

                // number of distinct indices
                int numberOfIndices =
                        (int) targetShards.stream()
                                        .map(shard -> shard.getShardId().getIndex())
                                        .distinct()
                                        .count();

                // estimated number of nodes
                int phi = Math.min(numberOfIndices, numberOfNodes);
                projectNet = phi * estimatedRowCount;

            }

            // Any other algo type fails costing with IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unexpected algo type: " + algoType);
        }

        double projectIO = 0;
        // Each non-metadata field adds its estimated column count, looked up by label for a
        // PhysicalFieldAdapter and by name otherwise; two such fields with counts 100 and 50 give
        // 150.
        for (var field : this.getFields()) {
            if (!IndexTable.isMetadataField(field.getName())) {
                String label;
                if (field instanceof PhysicalFieldAdapter) {
                    label = ((PhysicalFieldAdapter) field).getLabel();
                } else {
                    label = field.getName();
                }
                projectIO += 1 * mq.estimateColumnCount(this, label);
            }
        }

        // Selection and projection stay as separate parts of a CompositeCost; the cost factory
        // must be a SearchCostFactory whose costs are SearchCost, or the casts fail.
        final var selectCost = (SearchCost) ((SearchCostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        final var projectCost = (SearchCost) ((SearchCostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(
            final RelTraitSet traitSet,
            final List list,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set set) {
        // The raw-typed Calcite copy hook delegates to copyWith, so copies keep their task
        // settings and joins.
        return copyWith(traitSet, list, call, elementType, rowType, set);
    }

}
