/*
 * Plans a table scan whose rows are gathered by a connector search task on a JDBC connector node
 * and then redistributed by a tuple collector, instead of being returned as search hits.
 * createRequestBuilder assembles that task from the table's indices, the scan's query and
 * projected fields, the request id, a data output id and the collector settings, which must be set
 * beforehand. getDataOutputId names the collected output by row type, query, preference, indices,
 * types and join algorithm. Cost has two phases: selection is free, and projection is charged for
 * network transfer, which depends on the collector class, and for per-field reads.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.action.jdbc.ConnectorSearchTaskAction;
import io.siren.federate.connector.action.jdbc.ConnectorSearchTaskRequestBuilder;
import io.siren.federate.connector.action.jdbc.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.ElasticsearchStats;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.collector.broadcast.BroadcastTupleCollectorManager;
import io.siren.federate.core.io.collector.hash.HashPartitionerTupleCollectorManager;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.TwoPhaseCost;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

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
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class CollectorRel extends TableSearchScan {

    private CollectorRel(final RelOptCluster cluster, final RelTraitSet traitSet, final List<RelNode> inputs,
        final RexNode rexCall, final Type elementType, final RelDataType rowType, final ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public CollectorRel(final TableSearchScan other) {
        super(other);
    }

    /**
     * The constructor only takes Calcite state, so collector settings and joins are copied by
     * hand. Without them a copy would lose its distribution strategy and would fail the
     * collector-settings check when a request is built.
     */
    @Override
    public CollectorRel copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType,
        Set<RelColumnMapping> columnMappings) {
        CollectorRel copy = new CollectorRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setCollectorSettings(getCollectorSettings());
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // The algorithm type comes from the collector settings and is part of the id, next to the
        // query, preference, indices and types.
        final JoinQueryBuilder.AlgoType algoType = getCollectorSettings().getAlgoType();
        final SearchRequest searchRequest = cloneRequest(getSearchRequest());
        return Optional.of(new TableSearchScanDataId(getRowType(),
                                                     searchRequest.source()
                                                                  .query(),
                                                     searchRequest.preference(),
                                                     table.getIndices(),
                                                     table.getTypes(),
                                                     algoType));
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(final PlanBuilder implementor) {
        final CollectorRequestBuilder builder = new CollectorRequestBuilder(implementor.getPlanContext()
                                                                                       .getClient());
        builder.setIndices(table.getIndices());
        builder.setQuery(getSearchRequest().source()
                                           .query());
        builder.request().setFederateContext(implementor.getFederateContext());
        // Resolves the nodes that carry the node attribute connector.jdbc set to true, using the
        // attribute:value pattern form.
        final String[] jdbcNodes = implementor.getPlanContext()
                                                .getClusterService()
                                                .state()
                                                .nodes()
                                                .resolveNodes(new String[] { "connector.jdbc" + ":true" });
        // TODO: load balance
        builder.setJdbcNode(jdbcNodes[ThreadLocalRandom.current()
                                                       .nextInt(0,
                                                                jdbcNodes.length)]);

        final String[] routingDataNodes = getTable().getRoutingDataNodes();
        // TODO: Clean up - this is for poor-man's load balancing
        // This should depend on the cluster/routing strategy
        builder.setTargetNode(routingDataNodes[ThreadLocalRandom.current()
                                                                 .nextInt(0,
                                                                          routingDataNodes.length)]);
        builder.setProjectFields(getProjectFields());
        builder.setRequestId(implementor.getFederateContext().getRequestId());
        // getDataOutputId in this class always returns a value, so this exception only guards
        // subclasses that override it.
        final DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException(
            "This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        if (collectorSettings == null) {
            throw new PlannerException("This relation expects a collector settings");
        }
        builder.setCollectorSettings(collectorSettings);
        return builder;
    }

    /**
     * For collector we also include the cost of project as well as we do a projection in jdbc.
     */
    @Override
    public RelOptCost estimateCost(final RelOptPlanner planner, final StatisticsQuery smq) {
        // Both selection components stay at zero for every collector class, so all of this scan's
        // cost is booked on the projection phase.
        double selectNet = 0;
        double selectIO = 0;

        double projectNet;

        final Class<? extends TupleCollectorManager> collectorClass = getCollectorSettings().getCollectorClass();

        // Hash partitioning sends each row to one destination, so the projection network cost
        // equals the row network cost.
        if (collectorClass == HashPartitionerTupleCollectorManager.class) {
            final double selectRowWidth = getNetworkCost(smq);
            projectNet = selectRowWidth;
        } else if (collectorClass == BroadcastTupleCollectorManager.class) {
            // Broadcast sends every row to each node, so the row cost is multiplied by the node
            // count. For example, a network cost of 100 across 3 nodes gives 300.
            final double selectRowWidth = getNetworkCost(smq);
            final ElasticsearchStats esStats = (ElasticsearchStats) planner.getContext()
                                                                           .unwrap(ElasticsearchStats.class);
            projectNet = selectRowWidth * esStats.getNodeCount();
        } else {
            // Any other collector class has no cost model here and stops planning.
            throw new IllegalArgumentException("Unexpected collector class: " + collectorClass);
        }
        double projectIO = 0;
        // Adds the statistics field cost once per projected field; metadata fields add nothing.
        for (final ProjectField f : getProjectFields()) {
            String originalFieldName;
            if (!ElasticsearchTable.isMetadataField(f.getName())) {
                // A renamed field is looked up under its original name, so the statistics lookup
                // uses the name the field had before renaming.
                if (f instanceof RenamedField) {
                    originalFieldName = ((RenamedField) f).getOriginalFieldName();
                } else {
                    originalFieldName = f.getName();
                }
                projectIO += 1 * smq.getFieldCost(this,
                                                  originalFieldName);
            }
        }

        final Cost selectCost = ((CostFactory) planner.getCostFactory())
                                        .makeCost(selectNet,
                                                  selectIO);

        final Cost projectCost = ((CostFactory) planner.getCostFactory())
                                         .makeCost(projectNet,
                                                   projectIO);

        // Select and project costs are kept as separate phases in the result rather than summed
        // here.
        return new TwoPhaseCost(selectCost, projectCost);
    }

    /**
     * Calcite's copy entry point. It delegates to copyWith so that collector settings and joins
     * survive planner copies.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet relTraitSet, List list, RexNode rexNode, Type type, RelDataType relDataType,
        Set set) {
        return copyWith(relTraitSet, list, rexNode, type, relDataType, set);
    }

    /**
     * Builds a connector search task request and, before sending it, has the query rewritten on
     * the chosen target node.
     */
    private static class CollectorRequestBuilder extends ConnectorSearchTaskRequestBuilder {

        /**
         * Node that performs the query rewrite; it is set by createRequestBuilder and is null
         * until then.
         */
        private String targetNode;

        public CollectorRequestBuilder(final Client client) {
            super(client,
                  ConnectorSearchTaskAction.INSTANCE);
        }

        public CollectorRequestBuilder setTargetNode(final String node) {
            targetNode = node;
            return this;
        }

        /**
         * Bridges the listener-based execute into a future that completes with either the response
         * or the failure, so blocking callers still get the rewrite step.
         */
        @Override
        public ActionFuture<ConnectorSearchTaskResponse> execute() {
            final ResponseFuture<ConnectorSearchTaskResponse> res = ResponseFuture.newFuture();
            execute(new ActionListener<ConnectorSearchTaskResponse>() {
                @Override
                public void onResponse(final ConnectorSearchTaskResponse connectorSearchTaskResponse) {
                    res.set(connectorSearchTaskResponse);
                }

                @Override
                public void onFailure(final Exception e) {
                    res.setException(e);
                }
            });
            return res;
        }

        @Override
        public void execute(final ActionListener<ConnectorSearchTaskResponse> listener) {
            // Without a query there is nothing to rewrite, so the task is sent as it is.
            final QueryBuilder queryBuilder = request().getQuery();
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }

            final ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
            rewriteRequestBuilder.setQuery(queryBuilder);
            rewriteRequestBuilder.setTargetNode(targetNode);
            // The task is only sent after the rewrite succeeds. A rewrite failure goes straight to
            // the caller's listener, and no task runs.
            rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {
                @Override
                public void onResponse(final ConnectorRewriteResponse connectorRewriteResponse) {
                    // Replaces the request's query with the rewritten one before the task
                    // executes.
                    request().setQuery(connectorRewriteResponse.getQuery());
                    // Calls the parent's execute explicitly, because calling this class's execute
                    // again would start another rewrite.
                    CollectorRequestBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(final Exception e) {
                    listener.onFailure(e);
                }
            });
        }
    }
}
