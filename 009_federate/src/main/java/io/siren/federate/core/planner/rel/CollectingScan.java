/*
 * Runs a scan's search through a connector node and passes the rows to a collector. buildRequest
 * copies the table's indices and types and the scan's query. It picks a random node matched by
 * "connector.jdbc:true" and a random routing data node of the table, then adds vector metadata
 * from the row type, the job and output identifiers, and the collector settings. Those settings
 * must be given through setCollectorSettings before buildRequest is called. At execution, the
 * builder first sends any query to the routing node to be rewritten, and only then runs the search
 * with the rewritten query.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.connector.action.jdbc.JdbcSearchAction;
import io.siren.federate.connector.action.jdbc.JdbcSearchRequest;
import io.siren.federate.connector.action.jdbc.JdbcSearchRequestBuilder;
import io.siren.federate.connector.action.jdbc.JdbcSearchResponse;
import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.index.IndexTable;
import io.siren.federate.core.schema.convert.VectorFactory;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Relational expression that scans and collects an index type through a jdbc node.
 */
public class CollectingScan extends TableSearchScan {
    /**
     * Null until setCollectorSettings is called; buildRequest throws while it is still null.
     */
    private CollectorSettings collector;

    public CollectingScan(RelOptCluster cluster,
                RelTraitSet traitSet,
                RexNode rexCall,
                Type elementType,
                RelDataType rowType,
                IndexTable esTable) {
        super(cluster, traitSet, rexCall, elementType, rowType, esTable);
    }

    public CollectingScan(final RelOptCluster cluster,
                final RelTraitSet traits,
                final List<RelNode> inputs,
                final RexNode rexCall,
                final Type elementType,
                final RelDataType rowType,
                final IndexTable esTable) {
            super(cluster, traits, inputs, rexCall, elementType, rowType, esTable);
    }

    @Override
    public CollectingScan copyWithInputs(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings) {

        // The copy keeps this scan's table but takes its inputs, call, row type and traits from
        // the arguments.
        CollectingScan copy = new CollectingScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, esTable);

        // Without this, the copied scan would have no collector settings and would fail in
        // buildRequest; the same settings object is set on the copy.
        copy.setCollectorSettings(getCollectorSettings());

        return copy;
    }

    @Override
    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collector = collectorSettings;
    }

    @Override
    public CollectorSettings getCollectorSettings() {
        return this.collector;
    }

    @Override
    public ActionRequestBuilder buildRequest(Implementor implementor) {
        JdbcSearchBuilder builder = new JdbcSearchBuilder(implementor.getContext().getClient());
        builder.setIndices(esTable.getIndices());
        builder.setTypes(esTable.getTypes());
        builder.setQuery(getSearchRequest().source().query());

        // spread request across jdbc nodes
        String[] jdbcNodes = implementor.getContext().getClusterService().state().nodes().resolveNodes(new String[] {"connector.jdbc" + ":true"});
        // nextInt(0, n) picks an index in [0, n). When no node matches, n is 0 and
        // ThreadLocalRandom throws IllegalArgumentException.
        builder.setNode(jdbcNodes[ThreadLocalRandom.current().nextInt(0, jdbcNodes.length)]);

        String[] routingDataNodes = getEsTable().getRoutingDataNodes();
        // The routing node is used only for the query rewrite in execute, not for the search
        // itself; an empty routing list throws as above.
        builder.withRoutingNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);

        // Column metadata follows the order of the row type's fields.
        builder.setVectorMetadatas(VectorFactory.createVectorMetadatas(getRowType().getFieldList()));
        builder.setJobId(implementor.getJobId());

        DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);

        // Checked after the rest of the builder is filled, but before the builder is returned, so
        // a scan without settings never yields a request.
        if (this.collector == null) {
            throw new PlannerException("This relation expects a collector settings");
        }

        builder.setCollectorSettings(collector);

        return builder;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyWithInputs(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Request builder that sends the query to the routing node to be rewritten before the search
     * is sent.
     */
    private static class JdbcSearchBuilder extends JdbcSearchRequestBuilder
    {
        private String routingNode;

        public JdbcSearchBuilder(Client client) {
            super(client, JdbcSearchAction.INSTANCE);
        }

        public JdbcSearchBuilder withRoutingNode(String node) {
            this.routingNode = node;
            return this;
        }

        @Override
        public void execute(ActionListener<JdbcSearchResponse> listener) {
            // The query is read from the built request, so it is the one set in buildRequest.
            QueryBuilder queryBuilder = ((JdbcSearchRequest)this.request()).getQuery();

            // With no query there is nothing to rewrite, and the search runs at once.
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }

            ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(this.client);

            rewriteRequestBuilder.setQuery(((JdbcSearchRequest)this.request()).getQuery());
            rewriteRequestBuilder.setNode(routingNode);

            // The search runs only after the rewrite answers. A rewrite failure goes to the
            // caller's listener, and the search is then never sent.
            rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {

                // Replaces the query on the same request object and then runs the parent's
                // execute. The outer class name is needed to reach super from inside the anonymous
                // listener.
                public void onRewritten(ConnectorRewriteResponse connectorRewriteResponse) {
                    ((JdbcSearchRequest)request()).setQuery(connectorRewriteResponse.getQuery());
                    JdbcSearchBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(Exception exc) {
                    listener.onFailure(exc);
                }

                @Override
                public void onResponse(ConnectorRewriteResponse response) {
                    onRewritten(response);
                }
            });
        }
    }

}
