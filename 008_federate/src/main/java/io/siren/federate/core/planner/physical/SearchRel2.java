/*
 * Physical scan that runs as a SearchTask rather than a plain search: the task request carries the
 * query, runtime mappings, projected fields, task settings, context ids and this node's data
 * output id. That id is what ElasticJoinRewriter reads when it turns a join on this node into a
 * hash semi join or index join query. Its cost combines the IO of its joins with a network
 * estimate that depends on the join algorithm and the number of target nodes, plus a projection IO
 * summed over field cardinalities.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.search.SearchTaskRequestBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.search.SearchTask;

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

/**
 * Relational Expression scanning some collection, backed by Elasticsearch Search.
 */
public class SearchRel2 extends JoinCostScan {

    private SearchRel2(RelOptCluster cluster,
                       RelTraitSet traitSet,
                       List<RelNode> inputs,
                       RexNode rexCall,
                       Type elementType,
                       RelDataType rowType,
                       IndexTable elasticsearchTable,
                       ProjectField[] fields) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, fields);
    }

    public SearchRel2(TableSearchScan other) {
        super(other);
    }

    /**
     * Copies carry over the task settings and the joins, and rebuild the projected fields with
     * createFieldNodes.
     */
    @Override
    public SearchRel2 copyScan(RelTraitSet traitSet, List<RelNode> inputs,
                               RexNode rexCall, Type elementType,
                               RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        SearchRel2 copy =
            new SearchRel2(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table, createFieldNodes());
        copy.setTaskSettings(getTaskSettings());
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        SearchTaskRequestBuilder builder = new SearchTaskRequestBuilder(esContext.getClient());
        builder.setTaskClass(SearchTask.class);
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        builder.setIndices(table.getIndices());
        // When any projected field is computed the query is sent as is, keeping scores; otherwise
        // it is wrapped in constant_score, with match_all in place of a missing query. A computed
        // projection with a null query passes null through.
        boolean projectScore =
            Arrays.stream(createFieldNodes()).anyMatch(ProjectField::isComputed);
        QueryBuilder queryBuilder = getSearchRequest().source().query();
        builder.setQuery(projectScore ? queryBuilder : new ConstantScoreQueryBuilder(
            queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder));
        builder.setRuntimeMappings(getSearchRequest().source().runtimeMappings());
        builder.setFields(createFieldNodes());
        builder.setJobId(reqContext.getJobId());
        // Building fails with a PlannerException when the node has no data output id or no task
        // settings; the data id is checked first.
        DataId dataOutputId =
            getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataId(dataOutputId);
        if (getTaskSettings() == null) {
            throw new PlannerException("This relation expects a task settings");
        }
        builder.setSettings(getTaskSettings());
        builder.setContextIds(table.getContextIds());
        builder.setTaskTimeout(reqContext.getTaskTimeout());
        return builder;
    }

    /**
     * Needs task settings with both an algo type and target node ids, whatever the algo type; the
     * first one missing throws.
     */
    @Override
    public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata statistics) {
        final double selectNet = 0d;

        double selectIO = joinIoCost(statistics);
        final JoinQueryBuilder.AlgoType algoType =
            getTaskSettings().getAlgoType()
                .orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
        final String[] targetNodes =
            getTaskSettings().getNodeIds()
                .orElseThrow(() -> new IllegalArgumentException("Expected target nodes"));
        final int numberOfNodes = targetNodes.length;
        final double projectNet;

        final double estimatedRowCount = estimateRowCount(statistics);
        // Network cost of the projection by algo type, with R estimated rows and N target nodes:
        // HASH_JOIN costs R, BROADCAST_JOIN and INDEX_JOIN cost R times N, and ROUTING_JOIN costs
        // R times min(distinct indices among target shards, N). For example, R = 1000, N = 4 and
        // shards spread over 2 indices give 1000, 4000 and 2000.
        switch (algoType) {
            case HASH_JOIN:
                projectNet = estimatedRowCount;
                break;
            case BROADCAST_JOIN:
            case INDEX_JOIN:
                // Broadcast join gather all data on the coordinator node then broadcast it to all nodes
                projectNet = estimatedRowCount * numberOfNodes;
                break;
            case ROUTING_JOIN:
                // Routing join sends the data to phi nodes, phi being bounded by the
                // number of target indices and the number of nodes
                Collection<SearchLocks.SearchLockShard> targetShards =
                    getTaskSettings().getShardTargets()
                        .orElseThrow(() -> new IllegalArgumentException("Expected target shards"));
                // Counts distinct indices, not shards, so several shards of one index count once.
                int numberOfIndices =
                    (int) targetShards.stream()
                        .map(shard -> shard.toShardId().getIndex())
                        .distinct()
                        .count();
                final int phi = Math.min(numberOfIndices, numberOfNodes);
                projectNet = phi * estimatedRowCount;
                break;
            default:
                throw new IllegalArgumentException("Unexpected algo type: " + algoType);
        }

        // Approximation of the projection cost
        double projectIO = 0d;
        // Each non-internal projected field adds its cardinality on this node; an aliased field is
        // looked up by its original name rather than its alias.
        for (ProjectField field : createFieldNodes()) {
            // Skip internal fields
            if (!IndexTable.isInternalField(field.getName2())) {
                final String label;
                if (field instanceof AliasedField) {
                    label = ((AliasedField) field).getOriginalName();
                } else {
                    label = field.getName2();
                }
                projectIO += 1.0 * statistics.getCardinality(this, label);
            }
        }

        Cost selectCost =
            ((SirenCostFactory) planner.getCostFactory())
                .makeCost(selectNet, selectIO);

        Cost projectCost =
            ((SirenCostFactory) planner.getCostFactory())
                .makeCost(projectNet, projectIO);

        // The select part holds the join IO with no network cost, and the project part holds the
        // network and IO estimates computed above.
        return new CompositeCost(selectCost, projectCost);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet,
                                  List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
