/*
 * Planner node for a table scan served through a JDBC connector. getDataOutput describes the
 * result as an ElasticsearchDataId built from the projected columns, a copy of the search request,
 * the table name and the collector's task class name. toRequestBuilder sends the search to a
 * random node matching "connector.jdbc:true" and routes the query rewrite to a random routing node
 * of the table. It also requires collector settings. Before sending the connector search, the
 * private builder rewrites the query on that routing node and stores the result on the request as
 * the rewritten query.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import io.siren.federate.core.rewrite.RewriteRequestBuilder;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.vector.read.VectorFactory;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.RequestCloner;
import io.siren.federate.core.planner.table.ElasticsearchTable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

import io.siren.federate.connector.search.ConnectorSearchAction;
import io.siren.federate.connector.search.ConnectorSearchRequestBuilder;
import io.siren.federate.connector.search.ConnectorSearchResponse;

public class JdbcSearchRel extends ElasticsearchRel2 {
    public JdbcSearchRel(RelOptCluster cluster, RelTraitSet traits, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traits, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public JdbcSearchRel withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Collector settings must be carried to the copy, because toRequestBuilder throws when
        // they are missing.
        JdbcSearchRel copy = new JdbcSearchRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
        copy.setCollectorSettings(getCollectorSettings());
        return copy;
    }

    @Override
    public Optional<DataId> getDataOutput() {
        String[] projectedFields = getRowType().getFieldNames().stream()
                .toArray(String[]::new);

        // A null collector class is allowed here; only toRequestBuilder insists on settings. The
        // name is taken from getTaskClass.
        String collectorClass = getCollectorSettings() != null ? getCollectorSettings().getTaskClass().getName() : null;
        RequestCloner cloner = new RequestCloner(elasticsearchTable.getCluster()
                .getNamedWriteableRegistry());
        // The request is serialized and read back, so later changes to this node's search request
        // do not alter the returned id.
        return Optional.of(new ElasticsearchDataId(projectedFields, cloner.cloneRequest(getSearchRequest()), elasticsearchTable.getTableName(), null, collectorClass));
    }

    @Override
    public ActionRequestBuilder toRequestBuilder(ElasticsearchImplementor implementor) {
        RewritingJdbcSearchBuilder builder = new RewritingJdbcSearchBuilder(implementor.getPlanContext().getClient());
        builder.setIndices(elasticsearchTable.getIndexNames());
        builder.setQuery(getSearchRequest().source().query());
        builder.request().setFederateContext(implementor.getFederateContext());
        // pick one of the JDBC nodes to execute the JDBC query
        String[] jdbcNodes = implementor.getPlanContext().getClusterService()
                .state().nodes().resolveNodes(new String[] {
                        "connector.jdbc" + ":true"
                });

        // ThreadLocalRandom.nextInt(0, 0) throws IllegalArgumentException, so at least one node
        // must match the filter.
        builder.setNodeId(jdbcNodes[ThreadLocalRandom.current().nextInt(0, jdbcNodes.length)]);
        String[] routingDataNodes = getElasticsearchTable().getRoutingNodes();
        // The same rule holds here: an empty routing node array makes nextInt throw.
        builder.routeTo(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
        builder.setProjectedFields(VectorFactory.toMetadata(getRowType().getFieldList()));
        builder.setJobId(implementor.getFederateContext().getJobId());
        DataId dataOutputId = getDataOutput()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        // Checked after getDataOutput, which accepts null settings.
        if (collectorSettings == null) {
            throw new PlannerException("This relation expects a collector settings");
        }
        builder.setCollectorSettings(collectorSettings);

        return builder;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    private static class RewritingJdbcSearchBuilder extends ConnectorSearchRequestBuilder {

        /**
         * Node that runs the query rewrite. It stays null unless routeTo is called.
         */
        private String targetNode;

        public RewritingJdbcSearchBuilder(Client client) {
            super(client, ConnectorSearchAction.INSTANCE);
        }

        public RewritingJdbcSearchBuilder routeTo(String node) {
            this.targetNode = node;
            return this;
        }

        @Override
        public ActionFuture<ConnectorSearchResponse> execute() {
            // Adapts the listener form to a future: the response or failure completes res.
            ResultFuture<ConnectorSearchResponse> res = ResultFuture.create();
            execute(new ActionListener<ConnectorSearchResponse>() {
                @Override
                public void onResponse(ConnectorSearchResponse connectorSearchTaskResponse) {
                    res.set(connectorSearchTaskResponse);
                }

                @Override
                public void onFailure(Exception e) {
                    res.setException(e);
                }
            });
            return res;
        }

        @Override
        public void execute(ActionListener<ConnectorSearchResponse> listener) {
            QueryBuilder queryBuilder = request().getQuery();
            // Without a query there is nothing to rewrite, so the connector search is sent
            // directly.
            if (queryBuilder == null) {
                // no query to rewrite
                super.execute(listener);
                return;
            }

            RewriteRequestBuilder rewriteRequestBuilder = new RewriteRequestBuilder(client);
            rewriteRequestBuilder.withQuery(queryBuilder);
            rewriteRequestBuilder.withNodeId(targetNode);
            rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {
                @Override
                public void onResponse(ConnectorRewriteResponse connectorRewriteResponse) {
                    // The rewritten query goes into a separate field, so the original query stays
                    // on the request. The connector search is sent only after the rewrite
                    // succeeds.
                    request().setRewrittenQuery(connectorRewriteResponse.getQuery());
                    RewritingJdbcSearchBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed rewrite goes straight to the caller, and no search is sent.
                    listener.onFailure(e);
                }
            });
        }
    }
}
