/*
 * Search scan whose rows come from a connector task run on a JDBC-enabled node rather than from a
 * plain search. Its data output id is a SearchFragment made of its projected field names, a copy
 * of its search request, the table version and the collector class name. Scans whose fragments are
 * equal therefore merge into one task node. buildRequest picks one random JDBC connector node and
 * one random routing node. The nested builder then has the routing node rewrite the query before
 * it starts the task.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.action.task.ConnectorSearchTaskAction;
import io.siren.federate.connector.action.task.ConnectorSearchTaskRequestBuilder;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.rewrite.ConnectorRewriteRequestBuilder;
import io.siren.federate.core.action.rewrite.ConnectorRewriteResponse;
import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.common.types.RowTypeConverter;
import io.siren.federate.core.planner.PlannerException;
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
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryBuilder;

public class JdbcSearchRel extends TableSearchScan {

  public JdbcSearchRel(RelOptCluster cluster, RelTraitSet traitSet,
    RexNode rexCall, Type elementType, RelDataType rowType,
    ElasticsearchTable elasticsearchTable) {
    super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable);
  }

  public JdbcSearchRel(RelOptCluster cluster, RelTraitSet traits,
    List<RelNode> inputs, RexNode rexCall, Type elementType,
    RelDataType rowType, ElasticsearchTable elasticsearchTable) {
    super(cluster, traits, inputs, rexCall, elementType, rowType, elasticsearchTable);
  }

  /**
   * The constructors do not take collector settings, so they are copied here. Without this, a copy
   * made by the planner would fail the collector settings check in buildRequest.
   */
  @Override
  public JdbcSearchRel withTraits(
    RelTraitSet traitSet,
    List<RelNode> inputs,
    RexNode call,
    Type elementType,
    RelDataType rowType,
    Set<RelColumnMapping> columnMappings) {
    JdbcSearchRel copy = new JdbcSearchRel(getCluster(), traitSet, inputs, call, elementType,
      rowType, table);
    copy.setCollectorSettings(getCollectorSettings());
    return copy;
  }

  /**
   * Always present, so the orElseThrow in buildRequest cannot fire for this class. The collector
   * class name is null when no collector settings are set, and the fragment holds a clone of the
   * search request rather than the request itself.
   */
  @Override
  public Optional<DataId> getDataOutputId() {
    String[] projectedFields = getRowType().getFieldNames().stream()
      .toArray(String[]::new);
    String collectorClass =
      getCollectorSettings() != null ? getCollectorSettings().getCollectorClass().getName()
        : null;
    return Optional
      .of(new SearchFragment(projectedFields, cloneSearchRequest(getSearchRequest()),
        table.getTableVersion(), collectorClass));
  }

  @Override
  public ActionRequestBuilder buildRequest(
    ElasticsearchImplementor implementor) {
    JdbcRoutedSearchBuilder builder = new JdbcRoutedSearchBuilder(
      implementor.getContext().getClient());
    builder.setIndices(table.getIndices());
    builder.setTypes(table.getTypes());
    builder.setQuery(getSearchRequest().source().query());
    // Finds nodes whose connector.jdbc attribute is true. With three such nodes, nextInt(0, 3)
    // picks index 0, 1 or 2. With none, nextInt(0, 0) throws IllegalArgumentException.
    String[] jdbcNodes = implementor.getContext().getClusterService().state()
      .nodes().resolveNodes("connector.jdbc" + ":true");
    builder.setConnectorNode(jdbcNodes[ThreadLocalRandom.current().nextInt(0, jdbcNodes.length)]);
    // Same random pick among the table's routing nodes. This node later rewrites the query, and an
    // empty array throws in the same way.
    String[] routingDataNodes = getTable().getRoutingNodes();
    builder.setRoutingNode(routingDataNodes[ThreadLocalRandom.current().nextInt(0, routingDataNodes.length)]);
    builder.setRowType(RowTypeConverter.convert(getRowType().getFieldList()));
    builder.setJobId(implementor.getJobId());
    final DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException(
      "This relation expects a data output identifier"));
    builder.setDataOutputId(dataOutputId);
    // Reads the field directly, so the settings must have been set on this instance or copied in
    // by withTraits.
    if (collectorSettings == null) {
      throw new PlannerException("This relation expects a collector settings");
    }
    builder.setCollectorSettings(collectorSettings);
    return builder;
  }

  private static class JdbcRoutedSearchBuilder extends ConnectorSearchTaskRequestBuilder {

    private String routingNode;

    public JdbcRoutedSearchBuilder(Client client) {
      super(client, ConnectorSearchTaskAction.INSTANCE);
    }

    public JdbcRoutedSearchBuilder setRoutingNode(String node) {
      this.routingNode = node;
      return this;
    }

    @Override
    public ActionFuture<ConnectorSearchTaskResponse> execute() {
      SettableActionFuture<ConnectorSearchTaskResponse> res = SettableActionFuture.create();
      execute(new ActionListener<ConnectorSearchTaskResponse>() {

        @Override
        public void onResponse(ConnectorSearchTaskResponse connectorSearchTaskResponse) {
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
    public void execute(ActionListener<ConnectorSearchTaskResponse> listener) {
      QueryBuilder queryBuilder = request().getQuery();
      // With no query there is nothing to rewrite, so the task runs at once.
      if (queryBuilder == null) {
        super.execute(listener);
        return;
      }
      // Rewrite the query on the routing node before running the task
      ConnectorRewriteRequestBuilder rewriteRequestBuilder = new ConnectorRewriteRequestBuilder(client);
      rewriteRequestBuilder.setQuery(request().getQuery());
      rewriteRequestBuilder.setNode(routingNode);
      rewriteRequestBuilder.execute(new ActionListener<ConnectorRewriteResponse>() {
        @Override
        public void onResponse(ConnectorRewriteResponse connectorRewriteResponse) {
          // The rewritten query replaces the original in the request before the task starts. If
          // the rewrite fails, the error goes to the caller's listener and the task never runs.
          request().setQuery(connectorRewriteResponse.getQuery());
          JdbcRoutedSearchBuilder.super.execute(listener);
        }

        @Override
        public void onFailure(Exception e) {
          listener.onFailure(e);
        }
      });
    }
  }

  /**
   * Calcite copies go through withTraits, so the collector settings carry over to the copy.
   */
  @Override
  public TableFunctionScan copy(RelTraitSet traitSet, List inputs,
    RexNode rexCall, Type elementType, RelDataType rowType,
    Set columnMappings) {
    return withTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
  }

}
