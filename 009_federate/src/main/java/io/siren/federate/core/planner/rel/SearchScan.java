/*
 * Plain search over an index table with no output identifier, so the Implementor never shares it
 * between parents. buildRequest wraps the scan's own search request, sets indices and types from
 * the table, picks a random routing data node, and turns the request cache off when the scan has
 * inputs. At execution, the query is first sent to the routing node to be rewritten, and only then
 * is the search run.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.connector.action.search.EmptySearchExecutor;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.planner.index.IndexTable;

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
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Relational expression representing a scan of an index type.
 */
public class SearchScan extends TableSearchScan {

    public SearchScan(
        RelOptCluster cluster, RelTraitSet traitSet, final RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        IndexTable esTable
    ) {
        super(cluster, traitSet, rexCall, elementType, rowType, esTable);
    }

    public SearchScan(final RelOptCluster cluster,
                final RelTraitSet traitSet,
                final List<RelNode> inputs,
                final RexNode rexCall,
                final Type elementType,
                final RelDataType rowType,
                final IndexTable esTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, esTable);
    }

    @Override
    public SearchScan copyWithInputs(
        final RelTraitSet traitSet,
        final List<RelNode> inputs,
        final RexNode rexCall,
        final Type elementType,
        final RelDataType rowType,
        final Set<RelColumnMapping> columnMappings) {

        // Unlike CollectingScan, there is no extra state to carry over to the copy.
        SearchScan rel = new SearchScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, esTable);

        return rel;
    }

    @Override
    public ActionRequestBuilder buildRequest(Implementor implementor) {
        // Indices and types are set on the builder's request from the table, replacing whatever
        // the scan's request held.
        RoutedSearchBuilder builder = new RoutedSearchBuilder(implementor.getContext().getClient(), getSearchRequest());
        builder.request().indices(esTable.getIndices());
        builder.request().types(esTable.getTypes());
        
        String[] routingDataNodes = getEsTable().getRoutingDataNodes();
        // Picks an index in [0, n); an empty routing list makes ThreadLocalRandom throw
        // IllegalArgumentException.
        builder.withRoutingNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);

        // Without inputs, the cache setting is left as the request had it.
        if (! getInputs().isEmpty()) {
            // disable the request cache when this scan depends on inputs
            builder.request().requestCache(false);
        }

        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Returning empty means the Implementor stores nothing for this scan, so each parent gets
        // its own action node for it.
        return Optional.empty();
    }

    /**
     * Called when a relation sharing this relation's data output is implemented.
     * @param rel
     */
    @Override
    public void visitChild(ElasticsearchNode rel) {
        // do nothing
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyWithInputs(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Search builder that has the query rewritten on the routing node before the search is sent.
     */
    private static class RoutedSearchBuilder extends EmptySearchExecutor {
        private String routingNode;

        public RoutedSearchBuilder(Client client, SearchRequest sourceRequest) {
            super(client, sourceRequest);
        }

        public RoutedSearchBuilder withRoutingNode(String node) {
            this.routingNode = node;
            return this;
        }

        @Override
        public void execute(ActionListener<SearchResponse> listener) {
            QueryBuilder queryBuilder = this.request().source().query();

            // A request with no query skips the rewrite round trip and searches at once.
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }

            ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(this.client);

            rewriteRequestBuilder.setQuery(queryBuilder);
            rewriteRequestBuilder.setNode(routingNode);

            rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {

                public void onRewritten(ConnectorRewriteResponse connectorRewriteResponse) {
                    // Replaces the query on the same request and then runs the parent's execute,
                    // reached through the outer class name from inside the listener.
                    request().source().query(connectorRewriteResponse.getQuery());
                    RoutedSearchBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(Exception exc) {
                    // A rewrite failure is passed to the caller's listener, and the search is
                    // never sent.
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
