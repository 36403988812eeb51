/*
 * Names the targets a partitioned plan part is sent to, in one of three forms chosen by the static
 * factories. A target can be derived from an Elasticsearch table, given as an explicit array of
 * data node ids, or set to a single coordinator node. Each form answers getNodeIds.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import java.util.List;

import org.elasticsearch.cluster.node.DiscoveryNode;

public abstract class TargetNodes {

    public static TargetNodes forTable(ElasticsearchTable table) {
        return new TableTargets(table);
    }

    public static TargetNodes forNodes(String[] dataNodes) {
        return new ArrayTargets(dataNodes);
    }

    public static TargetNodes forCoordinator(DiscoveryNode coordinatorNode) {
        return new NodeTarget(coordinatorNode);
    }

    public abstract String[] getNodeIds();

    public static class TableTargets extends TargetNodes {

        private final ElasticsearchTable table;

        public TableTargets(ElasticsearchTable table) {
            this.table = table;
        }

        public List<SearchLocks.SearchLockShard> getShardRouting() {
            // The shard routing comes from the search locks held by the table.
            return table.getSearchLocks().getShardKeys();
        }

        @Override
        public String[] getNodeIds() {
            // Returns the table's index names.
            return table.getIndexNames();
        }
    }

    public static class ArrayTargets extends TargetNodes {

        private final String[] nodeIds;

        public ArrayTargets(String[] dataNodes) {
            // The array is kept as given, and getNodeIds returns that same reference.
            this.nodeIds = dataNodes;
        }

        @Override
        public String[] getNodeIds() {
            return nodeIds;
        }
    }

    public static class NodeTarget extends TargetNodes {

        private final DiscoveryNode node;

        public NodeTarget(DiscoveryNode node) {
            this.node = node;
        }

        @Override
        public String[] getNodeIds() {
            // Builds a new one-element array on each call, holding the node's id.
            return new String[]{ node.getId() };
        }
    }
}
