package io.siren.federate.core.planner.engine.rel;

import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.rel.TargetNodes;

import java.util.List;

import org.apache.calcite.rel.RelDistributions;
import org.elasticsearch.cluster.node.DiscoveryNode;

/**
 * The distributions of the exchanges of a logical plan: where the rows of an exchange are sent.
 */
public final class DistributionFactory {

    private DistributionFactory() {
    }

    /**
     * Every row is sent to every node holding a shard of the table.
     */
    public static PartitionedDistribution create(TargetNodes.TableTargets tablePartitioning) {
        return new PartitionedDistribution(RelDistributions.BROADCAST_DISTRIBUTED, tablePartitioning);
    }

    /**
     * Each row is sent to the node holding the shard of the table it belongs to.
     */
    public static PartitionedDistribution table(TargetNodes.TableTargets tablePartitioning) {
        return new PartitionedDistribution(RelDistributions.RANDOM_DISTRIBUTED, tablePartitioning);
    }

    /**
     * The rows are partitioned on their key between the given nodes.
     */
    public static PartitionedDistribution hash(String[] nodeIds) {
        return new PartitionedDistribution(RelDistributions.hash(List.of()), TargetNodes.forNodes(nodeIds));
    }

    /**
     * All the rows are sent to the coordinating node.
     */
    public static PartitionedDistribution singleton(DiscoveryNode coordinatorNode) {
        return new PartitionedDistribution(RelDistributions.SINGLETON, TargetNodes.forCoordinator(coordinatorNode));
    }
}
