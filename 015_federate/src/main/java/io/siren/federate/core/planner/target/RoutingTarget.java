/*
 * Describes where a planned step runs as a set of node ids. Static factories cover three cases:
 * the nodes holding an index table's shards, an explicit node list, or the coordinating node
 * alone. Callers use getNodeIds the same way for all three, and TableTarget also exposes its shard
 * list.
 */
package io.siren.federate.core.planner.target;

import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;

import java.util.List;

import org.elasticsearch.cluster.node.DiscoveryNode;

public abstract class RoutingTarget {

  public static RoutingTarget forTable(final IndexTable table) {
    return new TableTarget(table);
  }

  public static RoutingTarget forNodes(final String[] dataNodes) {
    return new NodeListTarget(dataNodes);
  }

  public static RoutingTarget forCoordinator(final DiscoveryNode coordinatorNode) {
    return new CoordinatorTarget(coordinatorNode);
  }

  public abstract String[] getNodeIds();

  public static class TableTarget extends RoutingTarget {

    private final IndexTable table;

    public TableTarget(final IndexTable table) {
      this.table = table;
    }

    public List<ContextIds.SearchShardTarget2> getSourceList() {
      return this.table.getShards().getSourceList();
    }

    @Override
    public String[] getNodeIds() {
      return this.table.getNodeIds();
    }
  }

  public static class NodeListTarget extends RoutingTarget {

    private final String[] nodes;

    public NodeListTarget(final String[] dataNodes) {
      // The given array is kept as is, so later changes the caller makes to it show through
      // getNodeIds.
      this.nodes = dataNodes;
    }

    @Override
    public String[] getNodeIds() {
      return this.nodes;
    }
  }

  public static class CoordinatorTarget extends RoutingTarget {

    private final DiscoveryNode node;

    public CoordinatorTarget(final DiscoveryNode node) {
      this.node = node;
    }

    @Override
    public String[] getNodeIds() {
      // A new single-element array is built on each call.
      return new String[] { this.node.getId() };
    }

  }
}
