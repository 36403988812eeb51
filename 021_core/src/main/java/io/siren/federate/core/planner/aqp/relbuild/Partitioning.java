/*
 * Describes which nodes hold a relation's data, in three forms: the nodes of an index table, an
 * explicit list of data node ids, or the single coordinator node. Distributions pairs one of these
 * with each distribution trait, and callers read the node ids through getNodes.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.aqp.schema.table.EsTable;

import java.util.List;

import org.elasticsearch.cluster.node.DiscoveryNode;

public abstract class Partitioning {
    public static Partitioning ofTable(EsTable table) {
        return new TablePartitioning(table);
    }

    public static Partitioning ofNodes(String[] dataNodes) {
        return new NodePartitioning(dataNodes);
    }


    public static Partitioning ofCoordinator(DiscoveryNode coordinatorNode) {
        return new CoordinatorPartitioning(coordinatorNode);
    }

    public abstract String[] getNodes();

    public static class TablePartitioning extends Partitioning {
        private final EsTable table;

        public TablePartitioning(EsTable table) {
            this.table = table;
        }

        /**
         * Each locked shard in the table's search locks counts as one partition.
         */
        public List<SearchLock.LockedShard> getPartitions() {
            return table.getSearchLocks().getLockedShards();
        }

        @Override
        public String[] getNodes() {
            return table.getNodes();
        }
    }


    public static class NodePartitioning extends Partitioning {
        private final String[] nodes;

        public NodePartitioning(String[] dataNodes) {
            // Keeps the caller's array itself, so later changes to that array show through
            // getNodes.
            this.nodes = dataNodes;
        }

        @Override
        public String[] getNodes() {
            return nodes;
        }
    }

    public static class CoordinatorPartitioning extends Partitioning {

        private final DiscoveryNode node;

        public CoordinatorPartitioning(DiscoveryNode node) {
            this.node = node;
        }

        @Override
        public String[] getNodes() {
            // Builds a new one-element array holding the coordinator's node id on each call.
            return new String[]{node.getId()};
        }
    }

}
