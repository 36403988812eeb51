/*
 * Physical relation that runs a search against a virtual index instead of a join task.
 * buildRequest wraps the relation's search request in a builder, sets the table's indices and the
 * request context, and picks a node from the table's lock names. It also turns off the request
 * cache when the relation has inputs. When executed, the builder first sends any query to a
 * rewrite action on that node and replaces the query with the rewritten one before searching. The
 * relation has no data output id and reports zero cost.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.connector.action.search.VirtualIndexSearchAction;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.core.action.connector.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.CompositeCost;
import io.siren.federate.core.planner.Cost;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;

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
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class SearchRel extends TableSearchScan {
    /**
     * Used by copyScan; only joins are carried over afterwards, because this relation uses no task
     * settings.
     */
    private SearchRel(RelOptCluster cluster,
                      RelTraitSet traitSet,
                      List<RelNode> inputs,
                      RexNode rexCall,
                      Type elementType,
                      RelDataType rowType,
                      IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    public SearchRel(TableSearchScan other) {
        super(other);
    }

    @Override
    public SearchRel copyScan(RelTraitSet traitSet,
                               List<RelNode> inputs,
                               RexNode rexCall,
                               Type elementType,
                               RelDataType rowType,
                               Set<RelColumnMapping> columnMappings) {
        SearchRel copy = new SearchRel(getCluster(), traitSet, inputs, rexCall, elementType, rowType, table);
        copy.setJoins(joins);
        return copy;
    }

    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        SearchRequestBuilder2 builder = new SearchRequestBuilder2(esContext.getClient(), getSearchRequest());
        builder.request().indices(table.getIndices());
        builder.request().setRequestContext(reqContext);
        String[] routingDataNodes = getIndexTable().getLockNames();
        // The node is picked uniformly at random and is used only as the rewrite target; an empty
        // lock-name array makes nextInt throw IllegalArgumentException.
        builder.withNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
        // When the relation has inputs, the request cache is turned off so that a cached response
        // is not reused for this request.
        if (!getInputs().isEmpty()) {
            builder.request().requestCache(false);
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Unlike JoinRel, search results are given no data output id.
        return Optional.empty();
    }

    @Override
    public void addInput(ElasticsearchRel rel) {
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double selectNet = 0D;
        double selectIO = 0D;
        double projectNet = 0D;
        double projectIO = 0D;
        Cost selectCost = ((SirenCostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
        Cost projectCost = ((SirenCostFactory) planner.getCostFactory()).makeCost(projectNet, projectIO);
        return new CompositeCost(selectCost, projectCost);
    }

    /**
     * The raw-typed Calcite copy goes through copyScan, so its copies keep the joins.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Extends the virtual index search action with a target node for the query rewrite; node stays
     * null until withNode is called.
     */
    private static class SearchRequestBuilder2 extends VirtualIndexSearchAction {
        private String node;

        public SearchRequestBuilder2(Client client, SearchRequest sourceRequest) {
            super(client, sourceRequest);
        }

        public SearchRequestBuilder2 withNode(String node) {
            this.node = node;
            return this;
        }

        @Override
        public ActionFuture<VirtualIndexSearchResponse> execute() {
            PlainActionFuture<VirtualIndexSearchResponse> res = new PlainActionFuture<>();
            execute(res);
            return res;
        }

        @Override
        public void execute(ActionListener<VirtualIndexSearchResponse> listener) {
            QueryBuilder queryBuilder = request().getSource().query();
            // Without a query in the source there is nothing to rewrite, and the search runs as it
            // is.
            if (queryBuilder == null) {
                super.execute(listener);
                return;
            }
            // Rewrite the query on the selected node before running the search
            ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
            rewriteRequestBuilder.setQueryBuilder(queryBuilder);
            rewriteRequestBuilder.setNodeId(node);
            rewriteRequestBuilder.execute(new ActionListener<>() {
                @Override
                public void onResponse(ConnectorRewriteResponse connectorRewriteResponse) {
                    // The rewritten query replaces the one in the request source. JoinRel instead
                    // keeps both queries.
                    request().getSource().query(connectorRewriteResponse.getQuery());
                    // The qualified super calls the parent action's execute instead of this
                    // override, which would rewrite again. The search starts only after the
                    // rewrite has succeeded.
                    SearchRequestBuilder2.super.execute(listener);
                }

                @Override
                public void onFailure(Exception e) {
                    // If the rewrite fails, the error goes to the caller's listener and no search
                    // is run.
                    listener.onFailure(e);
                }
            });
        }
    }
}
