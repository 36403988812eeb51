/*
 * Planner node for a search over Elasticsearch indices, executed through VirtualSearchExecutor.
 * toRequestBuilder wraps the node's search request, sets its indices and federate context, and
 * picks a random routing node. It also marks the request as not being the plan root when the node
 * has inputs. Before the search is sent, the private builder rewrites the query on the chosen
 * routing node and replaces the query in the request source with the result. This node exposes no
 * data output.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.action.virtual.SearchConnectorResponse;
import io.siren.federate.connector.action.virtual.VirtualSearchExecutor;
import io.siren.federate.core.rewrite.QueryRewriteResponse;
import io.siren.federate.core.rewrite.RewriteRequestBuilder;
import io.siren.federate.core.data.DataId;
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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Relational expression representing a "search" of a collection in Elasticsearch.
 */
public class SearchRel extends ElasticsearchRel2 {

    public SearchRel(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public SearchRel withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Only the constructor arguments carry over; unlike JdbcSearchRel, no collector settings
        // are copied.
        SearchRel rel = new SearchRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
        return rel;
    }


    @Override
    public ActionRequestBuilder toRequestBuilder(ElasticsearchImplementor implementor) {
        RewritingSearchBuilder builder = new RewritingSearchBuilder(implementor.getPlanContext().getClient(), getSearchRequest());
        builder.request().indices(elasticsearchTable.getIndexNames());
        builder.request().setFederateContext(implementor.getFederateContext());
        // nextInt(0, 0) throws IllegalArgumentException, so the table needs at least one routing
        // node.
        String[] routingDataNodes = getElasticsearchTable().getRoutingNodes();
        // pick a random routing node
        builder.routeTo(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
        // with inputs, this action is not the root of the plan
        if (!getInputs().isEmpty()) {
            // With no inputs, the root flag is left at the builder's default.
            builder.request().setRoot(false);
        }
        return builder;
    }

    @Override
    public void childReplaced(ElasticsearchRel rel) {
        // do nothing
    }

    @Override
    public Optional<DataId> getDataOutput() {
        // a search relation exposes no data output identifier
        return Optional.empty();
    }

    /**
     * Delegates to withTraits so both copy paths build the node the same way.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    private static class RewritingSearchBuilder extends VirtualSearchExecutor {

        /**
         * Node that runs the query rewrite. It stays null unless routeTo is called.
         */
        private String targetNode;

        /**
         * Creates a new request builder.
         */
        public RewritingSearchBuilder(Client client, SearchRequest sourceRequest) {
            super(client, sourceRequest);
        }

        public RewritingSearchBuilder routeTo(String node) {
            this.targetNode = node;
            return this;
        }

        @Override
        public ActionFuture<SearchConnectorResponse> execute() {
            // Adapts the listener form to a future: the response or failure completes res.
            ResultFuture<SearchConnectorResponse> res = ResultFuture.create();
            execute(new ActionListener<SearchConnectorResponse>() {
                @Override
                public void onResponse(SearchConnectorResponse response) {
                    res.set(response);
                }

                @Override
                public void onFailure(Exception e) {
                    res.setException(e);
                }
            });
            return res;
        }

        @Override
        public void execute(ActionListener<SearchConnectorResponse> listener) {
            QueryBuilder queryBuilder = request().getSource().query();
            // A source without a query skips the rewrite round trip.
            if (queryBuilder == null) {
                // no query to rewrite
                super.execute(listener);
                return;
            }

            RewriteRequestBuilder rewriteRequestBuilder = new RewriteRequestBuilder(client);
            rewriteRequestBuilder.withQuery(queryBuilder);
            rewriteRequestBuilder.withNodeId(targetNode);
            rewriteRequestBuilder.execute(new ActionListener<QueryRewriteResponse>() {
                @Override
                public void onResponse(QueryRewriteResponse connectorRewriteResponse) {
                    // Overwrites the query in the request source, so the search sent next carries
                    // the rewritten query.
                    request().getSource().query(connectorRewriteResponse.getQuery());
                    RewritingSearchBuilder.super.execute(listener);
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
