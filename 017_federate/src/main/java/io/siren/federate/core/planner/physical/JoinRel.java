/*
 * Physical relation for a search run as a join-side search task. It searches the table's indices
 * with its query and runtime mappings, projects its fields into output stored under its data
 * output ID, and passes on the data IDs of its direct inputs. Its cost is a pair. The select part
 * has zero network cost plus the select IO estimate. The project part's network cost depends on
 * the search task's join algorithm, and its IO sums the distinct values of the projected non-meta
 * fields.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.task.search.SearchTaskBuilder;
import io.siren.federate.core.action.task.search.SearchTaskType;
import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostPair;
import io.siren.federate.core.task.search.SearchProjectTask;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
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

public class JoinRel extends AbstractElasticsearchRel {

    private JoinRel(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            ElasticsearchTable elasticsearchTable,
            PhysicalField[] fields) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, fields);
    }

    public JoinRel(SearchTaskRel other) {
        super(other);
    }

    @Override
    public JoinRel copyWithTraits(
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            Set<RelColumnMapping> columnMappings) {
        JoinRel copy = new JoinRel(
                getCluster(),
                traitSet,
                inputs,
                rexCall,
                elementType,
                rowType,
                table,
                getFields());
        // The search task and input are set on the copy after construction, so the copy plans the
        // same join.
        copy.setSearchTask(getSearchTask());
        copy.setInput(input);
        return copy;
    }

    @Override
    public ActionRequestBuilder toRequestBuilder(PhysicalImplementor implementor) {
        // Builds a task request that runs SearchProjectTask over the table's indices. It uses the
        // request's query, runtime mappings and indices options, and this relation's projected
        // fields.
        SearchTaskBuilder builder = new SearchTaskBuilder(
                implementor.getClient(),
                SearchTaskType.SEARCH);
        builder.setTaskClass(SearchProjectTask.class);
        builder.setIndicesOptions(getSearchRequest().indicesOptions());
        builder.setIndices(table.getIndices());
        builder.setQuery(getSearchRequest().source().query());
        builder.setRuntimeMappings(getSearchRequest().source().runtimeMappings());
        builder.setProjectedFields(getFields());
        builder.setJobId(implementor.getContext().getJobId());
        // Both the data output ID and the search task are required, and either one missing raises
        // a PlannerException.
        DataId dataOutputId = getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        if (getSearchTask() == null) {
            throw new PlannerException("This relation expects a task settings");
        }
        builder.setSearchTask(getSearchTask());
        builder.setSearchParams(table.getSearchParams());
        builder.setSettings(implementor.getContext().getSettings());

        // Get all Data Ids
        DataId[] dataIds = DataIdCollector.collectDataIds(this);
        // Only direct data-producing inputs contribute IDs, in input order.
        builder.setDataIds(dataIds);
        return builder;
    }

    /**
     * Needs the search task to have an algorithm type and target nodes, and fails with an
     * exception when either is missing.
     */
    @Override
    public RelOptCost estimateCost(
            RelOptPlanner planner,
            StatisticsQuery mq) {
        // Selecting rows sends nothing over the network, so the select cost is IO only.
        double selectNet = 0;
        double selectIO = estimateSelectIO(mq);
        JoinQueryBuilder.AlgoType algoType = getSearchTask().getAlgoType()
                .orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
        String[] targetNodes = getSearchTask().getTargetNodes()
                .orElseThrow(() ->new IllegalArgumentException("Expected target nodes"));
        int numberOfNodes = targetNodes.length;
        // For example, with 3 target nodes and 1000 estimated rows, a hash join costs 1000, a
        // broadcast or index join 3000, and a routing join over shards of 2 distinct indices
        // min(2, 3) * 1000 = 2000.
        double estimatedRowCount = estimateRowCount(mq);
        final double projectNet;
        switch (algoType) {
            case HASH_JOIN:
                // Total number of values sent is equal to the rows output of the current node
                // of the search task.
                projectNet = estimatedRowCount;
                break;
            case BROADCAST_JOIN:
            case INDEX_JOIN:
                // Total number of values sent is equal to:
                // "N * estimated_row_count" where
                // "N" is the number of node.
                // "estimated_row_count" are the rows output of the current node
                // of the search task.
                projectNet = numberOfNodes * estimatedRowCount;
                break;
            case ROUTING_JOIN:
                // Total number of values sent is equal to:
                // "phi * estimated_row_count"
                // where "phi" is the smaller of the number of unique target indices
                // and the number of target nodes.
                Collection<SearchContextIds.ShardTarget> targetShards = getSearchTask().getTargetShards()
                        .orElseThrow(() -> new IllegalArgumentException("Expected target shards"));
                // Shards are reduced to their index, so several shards of one index count once.
                int numberOfIndices = (int) targetShards.stream()
                        .map(shard -> shard.getShardId().getIndex())
                        .distinct()
                        .count();
                int phi = Math.min(numberOfIndices, numberOfNodes);
                projectNet = phi * estimatedRowCount;
                break;
            default:
                throw new IllegalArgumentException("Unexpected algo type: " + algoType);
        }
        double projectIO = 0;
        for (PhysicalField field : getFields()) {
            // Meta fields add nothing. Every other field adds its distinct count, looked up under
            // its label when it is a labeled field and under its name otherwise; two fields with
            // 50 and 200 distinct values give 250.
            if (!ElasticsearchTable.isMetaField(field.getName())) {
                String label;
                if (field instanceof LabeledField) {
                    LabeledField labeledField = (LabeledField) field;
                    label = labeledField.getLabel();
                } else {
                    label = field.getName();
                }
                projectIO += 1 * mq.getDistinctCount(this, label);
            }
        }
        // Select and project costs are returned as a pair instead of being summed into one cost.
        Cost selectCost = ((CostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((CostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CostPair(selectCost, projectCost);
    }

}
