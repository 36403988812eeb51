/*
 * Plans a table scan that runs as a virtual index search over the table's indices, reusing the
 * scan's own search request. Its request builder first sends the query for rewriting to a random
 * routing data node of the table, and only then runs the search with the rewritten query. The scan
 * publishes no output id and reports zero in every cost component. Copies keep the scan's joins.
 */
package io.siren.federate.core.planner.elasticsearch;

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
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

import io.siren.federate.connector.search.VirtualIndexSearchRequestBuilder;
import io.siren.federate.connector.search.VirtualIndexSearchResponse;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.TwoPhaseCost;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

public class SearchRel extends TableSearchScan {

    private SearchRel(final RelOptCluster cluster, final RelTraitSet traitSet, final List<RelNode> inputs,
        final RexNode rexCall, final Type elementType, final RelDataType rowType, final ElasticsearchTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public SearchRel(final TableSearchScan other) {
        super(other);
    }

    /**
     * Joins are copied by hand because the constructor only takes Calcite state.
     */
    @Override
    public SearchRel copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType,
        Set<RelColumnMapping> columnMappings) {
        SearchRel copy = new SearchRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(final PlanBuilder implementor) {
        // Starts from the scan's own search request, then sets the indices and the federate
        // context on it.
        final SearchRequestBuilder builder = new SearchRequestBuilder(implementor.getPlanContext().getClient(),
                                                                      getSearchRequest());
        builder.request().indices(table.getIndices());
        builder.request().setFederateContext(implementor.getFederateContext());
        final String[] routingDataNodes = getTable().getRoutingDataNodes();
        // TODO: Clean up - this is for poor-man's load balancing
        // This should depend on the cluster/routing strategy
        builder.setTargetNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);

        // in the case where all the requests are form the source index we can cache
        if (!getInputs().isEmpty()) {
            // A scan with inputs turns the request cache off; a scan without inputs keeps the
            // request's default cache setting.
            builder.request().setRequestCache(false);
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Returns no id, unlike CollectorRel, so this scan's results carry no cacheable data
        // identifier.
        return Optional.empty();
    }

    @Override
    public void visit(final ElasticsearchRel rel) {
        // No-op
    }

    /**
     * Search builder that rewrites the query on targetNode before running the virtual index
     * search.
     */
    private static class SearchRequestBuilder extends VirtualIndexSearchRequestBuilder {

        private String targetNode;

        public SearchRequestBuilder(final Client client, final SearchRequest sourceRequest) {
            super(client, sourceRequest);
        }

        public SearchRequestBuilder setTargetNode(final String node) {
            targetNode = node;
            return this;
        }

        @Override
        public ActionFuture<VirtualIndexSearchResponse> execute() {
            // Adapts the listener form into a future that completes with either the response or
            // the failure.
            final ResponseFuture<VirtualIndexSearchResponse> res = ResponseFuture.newFuture();
            execute(new ActionListener<VirtualIndexSearchResponse>() {
                @Override
                public void onResponse(final VirtualIndexSearchResponse response) {
                    res.set(response);
                }

                @Override
                public void onFailure(final Exception e) {
                    res.setException(e);
                }
            });
            return res;
        }

        @Override
        public void execute(final ActionListener<VirtualIndexSearchResponse> listener) {
            // The query sits in the request's source; if there is none, the search runs without a
            // rewrite.
            final QueryBuilder queryBuilder = request().getSource().query();
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }

            final ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
            rewriteRequestBuilder.setQuery(queryBuilder);
            rewriteRequestBuilder.setTargetNode(targetNode);
            // The search only starts after a successful rewrite. A rewrite failure reaches the
            // caller's listener, and no search runs.
            rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {
                @Override
                public void onResponse(final ConnectorRewriteResponse connectorRewriteResponse) {
                    // Puts the rewritten query back into the request's source.
                    request().getSource()
                             .query(connectorRewriteResponse.getQuery());
                    // Calls the parent's execute, because this class's execute would rewrite the
                    // query again.
                    SearchRequestBuilder.super.execute(listener);
                }

                @Override
                public void onFailure(final Exception e) {
                    listener.onFailure(e);
                }
            });
        }
    }

    /**
     * All four cost components are zero, so this scan adds no cost to a plan. Unlike CollectorRel,
     * it overrides Calcite's computeSelfCost rather than estimateCost.
     */
    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, final RelMetadataQuery mq) {
        double selectNet = 0;
        double selectIO = 0;
        double projectNet = 0;
        double projectIO = 0;

        final Cost selectCost = ((CostFactory) planner.getCostFactory())
                                        .makeCost(selectNet,
                                                  selectIO);

        final Cost projectCost = ((CostFactory) planner.getCostFactory())
                                         .makeCost(projectNet,
                                                   projectIO);

        return new TwoPhaseCost(selectCost, projectCost);

    }

    /**
     * Calcite's copy entry point; it delegates to copyWith so the joins are kept.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet relTraitSet, List list, RexNode rexNode, Type type, RelDataType relDataType,
        Set set) {
        return copyWith(relTraitSet, list, rexNode, type, relDataType, set);
    }

}
