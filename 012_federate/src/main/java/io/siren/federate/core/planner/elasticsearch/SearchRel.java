/*
 * Search scan that runs as an ordinary Elasticsearch search over its table's indices and types.
 * buildRequest wraps this relation's search request in a builder tied to one randomly chosen
 * routing node. When run, the builder sends the query to that node to be rewritten, then runs the
 * search with the rewritten query. It has no data output id and ignores accept, so the implementor
 * gives each SearchRel its own task node.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.action.search.SearchBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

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
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class SearchRel extends TableSearchScan {

  public SearchRel(
    RelOptCluster cluster,
    RelTraitSet traitSet,
    RexNode rexCall,
    Type elementType,
    RelDataType rowType,
    ElasticsearchTable elasticsearchTable) {
    super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
  }

  public SearchRel(
    RelOptCluster cluster,
    RelTraitSet traitSet,
    List<RelNode> inputs,
    RexNode rexCall,
    Type elementType,
    RelDataType rowType,
    ElasticsearchTable elasticsearchTable) {
    super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
  }

  @Override
  public SearchRel withTraits(
    RelTraitSet traitSet,
    List<RelNode> inputs,
    RexNode call, Type elementType,
    RelDataType rowType,
    Set<RelColumnMapping> columnMappings) {
    // Only the table carries over to the copy. Unlike JdbcSearchRel, no collector settings are
    // copied.
    SearchRel rel = new SearchRel(getCluster(), traitSet, inputs, call, elementType, rowType, table);
    return rel;
  }

  @Override
  public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
    // The builder starts from this relation's search request. Indices and types then come from the
    // table.
    RoutedSearchBuilder builder = new RoutedSearchBuilder(implementor.getContext().getClient(), getSearchRequest());
    builder.request().indices(table.getIndices());
    builder.request().setTypes(table.getTypes());
    String[] routingDataNodes = getTable().getRoutingNodes();
    // nextInt(0, n) picks one of n routing nodes uniformly. An empty array makes nextInt(0, 0)
    // throw IllegalArgumentException.
    builder.setRoutingNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
    // A scan with inputs always turns off the request cache. A leaf scan keeps whatever setting
    // its search request already had.
    if (!getInputs().isEmpty()) {
      builder.request().setRequestCache(false);
    }
    return builder;
  }

  /**
   * Always empty, so the node cache in ElasticsearchImplementor never merges two SearchRels.
   */
  @Override
  public Optional<DataId> getDataOutputId() {
    return Optional.empty();
  }

  @Override
  public void accept(ElasticsearchRelNode rel) {
    // ignore
  }

  private static class RoutedSearchBuilder extends SearchBuilder {

    private String routingNode;

    public RoutedSearchBuilder(Client client, SearchRequest sourceRequest) {
      super(client, sourceRequest);
    }

    public RoutedSearchBuilder setRoutingNode(String node) {
      this.routingNode = node;
      return this;
    }

    /**
     * Wraps the listener form in a SettableActionFuture, so blocking callers also go through the
     * rewrite step.
     */
    @Override
    public ActionFuture<SearchResponse> execute() {
      SettableActionFuture<SearchResponse> res = SettableActionFuture.create();

      execute(new ActionListener<SearchResponse>() {

        @Override
        public void onResponse(SearchResponse searchResponse) {
          res.set(searchResponse);
        }

        @Override
        public void onFailure(Exception e) {

          res.setException(e);
        }

      });

      return res;
    }

    @Override
    public void execute(ActionListener<SearchResponse> listener) {
      QueryBuilder queryBuilder = request().getSourceBuilder().query();
      // With no query in the source there is nothing to rewrite, so the search runs at once.
      if (queryBuilder == null) {
        super.execute(listener);
        return;
      }
      // Rewrite the query on the routing node before running the search
      ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
      rewriteRequestBuilder.setQuery(queryBuilder);
      rewriteRequestBuilder.setNode(routingNode);
      rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {
        @Override
        public void onResponse(ConnectorRewriteResponse connectorRewriteResponse) {
          // The rewritten query replaces the one in the source builder before the search runs. If
          // the rewrite fails, the error goes straight to the caller's listener and no search is
          // sent.
          request().getSourceBuilder().query(connectorRewriteResponse.getQuery());
          RoutedSearchBuilder.super.execute(listener);
        }

        @Override
        public void onFailure(Exception e) {
          listener.onFailure(e);
        }
      });
    }

  }

  /**
   * Delegates to withTraits, so Calcite copies and planner copies build the same kind of relation.
   */
  @Override
  public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
    return withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
  }

}
