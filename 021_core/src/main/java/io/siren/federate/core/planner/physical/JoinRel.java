/*
 * Physical relation for a join side that runs as a JoinSearchTask over its table's indices and
 * writes its projected fields to a data output, which JoinQueryRewriter turns into a hash
 * semi-join or index join query. toSearchRequest builds the task request from the node's search
 * request, project fields, task settings and data output id. computeCost prices the work as a
 * select part, the scan size, plus a project part whose network share depends on the join
 * algorithm and target layout. Copies keep task settings and properties.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.task.search.SearchTaskRequestBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.planner.types.ElasticsearchTable;
import io.siren.federate.core.task.search.JoinSearchTask;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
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
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.tasks.TaskId;

public class JoinRel extends MultiInputRel {

    /**
     * Used by copyWithTraits, which passes the current project fields explicitly.
     */
    private JoinRel(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
                    Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable,
                    ProjectField[] fields) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, fields);
    }

    public JoinRel(final DeweyPathNode other) {
        super(other);
    }

    @Override
    public JoinRel copyWithTraits(final RelTraitSet traitSet,
                                  final List<RelNode> inputs,
                                  final RexNode rexCall,
                                  final Type elementType,
                                  final RelDataType rowType,
                                  final Set<RelColumnMapping> columnMappings) {
        // Task settings and properties are not constructor arguments, so they are carried over
        // separately; both toSearchRequest and computeCost need the settings.
        final JoinRel copy = new JoinRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table, getFields());
        copy.setTaskSettings(getTaskSettings());
        copy.setProperties(properties);
        return copy;
    }

    @Override
    public ActionRequestBuilder toSearchRequest(final PlannerServices esContext, final RequestContext reqContext,
                                                final TaskId plannerTaskId) {
        final SearchTaskRequestBuilder builder =
                new SearchTaskRequestBuilder(esContext.getClient());
        builder.setIndices(table.getIndices());
        builder.setTaskClass(JoinSearchTask.class);
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        final boolean projectScore = Arrays.stream(getFields()).anyMatch(ProjectField::isKeyField);
        final QueryBuilder queryBuilder = getSearchRequest().source().query();
        // Unless some project field is a key field, the query is wrapped in a constant-score
        // query, with match_all standing in for a missing query, so matches are not scored.
        builder.setQuery(projectScore
                // the physical filter is used only when a project field needs the score
                ? queryBuilder
                : new ConstantScoreQueryBuilder(queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder));
        builder.setRuntimeMappings(getSearchRequest().source().runtimeMappings());
        builder.setProjectFields(getFields());
        builder.setSearchTimeout(reqContext.getSearchTimeout());
        builder.setPlannerTaskId(plannerTaskId);
        // A missing data output id fails before the task settings are checked.
        DataId dataOutputId =
                getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        if (getTaskSettings() == null) {
            throw new PlannerException("This relation expects a task settings");
        }
        builder.setTaskSettings(getTaskSettings());
        builder.setSearchContext(table.getSearchContext());
        builder.setCancellableTask(reqContext.getCancellableTask());
        return builder;
    }

    @Override
    public RelOptCost computeCost(final RelOptPlanner planner, final MetadataQuery mq) {

        final double selectNet = 0d;
        // Filtering is charged only local I/O equal to the estimated scan size, with no network
        // share.
        final double selectIO = estimateScanSize(mq);

        final JoinQueryBuilder.AlgoType algoType = getTaskSettings().getAlgoType().orElseThrow(() -> new IllegalStateException(
                "The algo type is needed by the search task"));
        // Target nodes are required for every algorithm, even HASH_JOIN, whose cost does not use
        // their count.
        final String[] targetNodes = getTaskSettings().getTargetNodes()
                .orElseThrow(() -> new IllegalArgumentException("Expected target nodes"));
        final int numberOfNodes = targetNodes.length;
        final double estimatedRowCount = estimateRowCount(mq);
        // Network cost of shipping projected rows: with 1000 estimated rows on 4 target nodes,
        // HASH_JOIN costs 1000, BROADCAST_JOIN and INDEX_JOIN 4000, and ROUTING_JOIN with target
        // shards over 2 distinct indices costs min(2, 4) * 1000 = 2000.
        final double projectNet = switch (algoType) {
            case HASH_JOIN -> estimatedRowCount;
            // each source broadcast its data to all other targets
            case BROADCAST_JOIN, INDEX_JOIN -> estimatedRowCount * numberOfNodes;
            case ROUTING_JOIN -> {
                final Collection<SearchLock.LockedShard> targetShards = getTaskSettings().getTargetShards()
                        .orElseThrow(() -> new IllegalArgumentException("Expected target shards"));
                // Count the distinct indices of the target shards
                final int numberOfIndices = (int) targetShards.stream()
                        .map(shard -> shard.getShardId().getIndex())
                        .distinct()
                        .count();
                // Capped by the node count, so 5 distinct indices on 3 nodes give a factor of 3.
                final int phi = Math.min(numberOfIndices, numberOfNodes);
                yield phi * estimatedRowCount;
            }
            // Covers any algo type not listed above.
            default -> throw new IllegalArgumentException("Unexpected algo type: " + algoType);
        };
        // We need to actually read the fields
        double projectIO = 0d;
        // Each projected non-meta field adds its average column size once, a PhysicalColumn being
        // measured under its original name; fields averaging 8 and 24 give a projectIO of 32.
        for (final ProjectField field : getFields()) {
            if (!ElasticsearchTable.isMetaField(field.getName2())) {
                final String label =
                        field instanceof final PhysicalColumn fld ? fld.getOriginalName() : field.getName2();
                projectIO += 1d * mq.getAverageColumnSize(this, label);
            }
        }

        final Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        final Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        // Select and project costs stay separate components rather than being summed.
        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(final RelTraitSet traitSet, final List inputs, final RexNode rexCall,
                                  final Type elementType, final RelDataType rowType, final Set columnMappings) {
        // The raw-typed Calcite copy delegates to copyWithTraits, so both paths keep task settings
        // and properties.
        return copyWithTraits(traitSet, inputs, rexCall, elementType, rowType,
                columnMappings);
    }

}
