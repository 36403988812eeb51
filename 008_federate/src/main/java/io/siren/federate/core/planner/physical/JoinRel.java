/*
 * Physical relation that runs a connector search task, costed by join algorithm, instead of a
 * plain search. buildRequest fills a task request with indices, query, fields, job id, data output
 * id and task settings, and picks a connector node and a lock-name node at random. When executed,
 * the nested builder first sends the query to a rewrite action on the lock-name node and runs the
 * task only once the rewrite succeeds. getDataOutputId and computeSelfCost2 both need the task
 * settings to carry an algo type, and copyScan carries those settings so planner copies keep them.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.connector.action.task.ConnectorSearchTaskAction;
import io.siren.federate.connector.action.task.ConnectorSearchTaskRequestBuilder;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.connector.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinRel extends JoinCostScan {

    /**
     * Used by copyScan, which sets task settings and joins after construction.
     */
    private JoinRel(RelOptCluster cluster,
                   RelTraitSet traitSet,
                   List<RelNode> inputs,
                   RexNode rexCall,
                   Type elementType,
                   RelDataType rowType,
                   IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public JoinRel(TableSearchScan other) {
        super(other);
    }

    @Override
    public JoinRel copyScan(RelTraitSet traitSet,
                               List<RelNode> inputs,
                               RexNode rexCall,
                               Type elementType,
                               RelDataType rowType,
                               Set<RelColumnMapping> columnMappings) {
        JoinRel copy = new JoinRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        // Task settings and joins are not constructor arguments. They are copied so the algo type and
        // target nodes needed by cost and data id survive planner copies.
        copy.setTaskSettings(getTaskSettings());
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        SearchRequest searchRequest = cloneRequest(getSearchRequest());
        // Without an algo type no output id can be built, so this fails with IllegalStateException
        // rather than returning empty; two relations that differ only in algo type get different
        // ids.
        JoinQueryBuilder.AlgoType algoType = getTaskSettings().getAlgoType().orElseThrow(() ->
            new IllegalStateException("The algo type is needed by the search task")
        );
        // The id is built from the row type, query, preference, indices, table version, algo type,
        // runtime mappings and aggregation path.
        return Optional.of(
            new TableSearchScan.TableSearchScanDataId(
                getRowType(),
                searchRequest.source().query(),
                searchRequest.preference(),
                table.getIndices(),
                table.getVersion(),
                algoType,
                searchRequest.source().runtimeMappings(),
                getAggregationPath()
            )
        );
    }

    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        TaskRequestBuilder builder = new TaskRequestBuilder(esContext.getClient());
        builder.setIndices(table.getIndices());
        builder.setQuery(getSearchRequest().source().query());
        builder.request().setRequestContext(reqContext);
        // A connector node is picked uniformly at random: nextInt(0, length) excludes the upper
        // bound, so with 3 nodes the index is 0, 1 or 2, and with no nodes nextInt throws
        // IllegalArgumentException.
        String[] jdbcNodes = FederateNodes.getFederateConnectorNodeIds(esContext.getClusterService());
        builder.setConnectorNode(jdbcNodes[ThreadLocalRandom.current().nextInt(0, jdbcNodes.length)]);
        // This node is picked the same way and is kept only as the target of the query rewrite in
        // TaskRequestBuilder.execute.
        String[] routingDataNodes = getIndexTable().getLockNames();
        builder.withNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
        ProjectField[] fields = createFieldNodes();
        builder.setFields(fields);
        builder.setJobId(reqContext.getJobId());
        // The task is told which id its output belongs to; this calls getDataOutputId, so the algo
        // type requirement applies here too.
        DataId dataOutputId = getDataOutputId().orElseThrow(() ->
            new PlannerException("This relation expects a data output identifier")
        );
        builder.setDataOutputId(dataOutputId);
        if (taskSettings == null) {
            throw new PlannerException("This relation expects a task settings");
        }
        builder.setTaskSettings(taskSettings);
        return builder;
    }

    @Override
    public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata smq) {
        double selectNet = 0D;
        double selectIO = 0D;
        double projectNet = 0D;
        JoinQueryBuilder.AlgoType algoType = getTaskSettings().getAlgoType().orElseThrow(() ->
            new IllegalStateException("The algo type is needed by the search task")
        );
        // Network cost depends on how many nodes receive the output
        switch (algoType) {
            case HASH_JOIN -> {
                projectNet += estimateRowCount(smq);
            }
            case INDEX_JOIN, BROADCAST_JOIN -> {
                String[] targetNodes = getTaskSettings().getNodeIds().orElseThrow(() ->
                    new IllegalArgumentException("Expected target nodes")
                );
                projectNet += estimateRowCount(smq) * targetNodes.length;
            }
            // Any other algo type cannot be costed and is rejected.
            default -> throw new IllegalArgumentException("Unexpected algo type: " + algoType);
        }
        double projectIO = 0D;
        for (ProjectField field : createFieldNodes()) {
            // Internal fields add nothing to the IO cost.
            if (IndexTable.isInternalField(field.getName2())) {
                continue;
            }
            String label;
            // Statistics are looked up under the source field's name, so an aliased field uses its
            // original name. For example, fields a (cardinality 100) and an alias of c
            // (cardinality 50) give a projectIO of 150.
            if (field instanceof AliasedField) {
                label = ((AliasedField) field).getOriginalName();
            } else {
                label = field.getName2();
            }
            projectIO += (1D * smq.getCardinality(this, label));
        }
        Cost selectCost = ((SirenCostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((SirenCostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CompositeCost(selectCost, projectCost);
    }

    /**
     * The raw-typed Calcite copy goes through copyScan, so its copies also keep the task settings
     * and joins.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Adds a target node for the rewrite step; node stays null until withNode is called, so
     * withNode belongs before execute.
     */
    private static class TaskRequestBuilder extends ConnectorSearchTaskRequestBuilder {
        private String node;

        public TaskRequestBuilder(Client client) {
            super(client, ConnectorSearchTaskAction.INSTANCE);
        }

        public TaskRequestBuilder withNode(String node) {
            this.node = node;
            return this;
        }

        @Override
        public ActionFuture<ConnectorSearchTaskResponse> execute() {
            PlainActionFuture<ConnectorSearchTaskResponse> res = new PlainActionFuture<>();
            execute(res);
            return res;
        }

        @Override
        public void execute(ActionListener<ConnectorSearchTaskResponse> listener) {

            QueryBuilder queryBuilder = request().getQuery();
            // Without a query there is nothing to rewrite, and the task runs at once.
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }
            // Rewrite the query on the selected node before running the task
            ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
            rewriteRequestBuilder.setQueryBuilder(queryBuilder);
            rewriteRequestBuilder.setNodeId(node);
            rewriteRequestBuilder.execute(new ActionListener<>() {
                @Override
                public void onResponse(ConnectorRewriteResponse connectorRewriteResponse) {
                    // The rewritten query is stored next to the original rather than replacing it.
                    // The task is started only inside this callback, so it never runs before the
                    // rewrite finishes.
                    request().setRewrittenQuery(connectorRewriteResponse.getQuery());
                    // The qualified super is needed inside the anonymous listener: it calls the
                    // parent builder's execute instead of this override, which would start another
                    // rewrite.
                    TaskRequestBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(Exception e) {
                    // If the rewrite fails, the error goes to the caller's listener and the task
                    // is not run.
                    listener.onFailure(e);
                }
            });
        }
    }


}
