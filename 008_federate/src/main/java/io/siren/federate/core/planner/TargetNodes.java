package io.siren.federate.core.planner;

import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.task.exec.JoinPipelineFactory;

import java.util.SplittableRandom;

/**
 * The planner actor target nodes.
 * Nodes will be used in execution node selection so tasks can be executed on their targetted nodes.
 * Some nodes will be selected depending on the cluster number of nodes setting.
 */
public final class TargetNodes {
    /**
     * The node entries picked for execution, either all data node attributes or a random subset of
     * data node ids.
     */
    public final String[] nodes;

    public TargetNodes(PlannerContext context) {
        // -1 selects every data node, and so does a value equal to the data node count.
        int nbNodes = context.getClusterService().getClusterSettings().get(JoinPipelineFactory.NUMBER_OF_NODES_SETTING);
        if (nbNodes == -1) {
            this.nodes = FederateNodes.dataNodeAttributes;
        } else {
            String[] dataNodes = FederateNodes.getFederateDataNodeIds(context.getClusterService());
            // A larger setting is rejected rather than capped.
            if (nbNodes > dataNodes.length) { // validation: number of nodes can't be greater than the number of available data nodes
                throw new IllegalArgumentException(String.format("Setting %s is set to %d but should be lower than or equal to the number of available of data nodes (%d)", "siren.io.pipeline.number_of_nodes", nbNodes, dataNodes.length));
            }
            if (nbNodes == dataNodes.length) {
                this.nodes = FederateNodes.dataNodeAttributes;
            } else {
                // fisher-yates shuffle algorithm
                SplittableRandom rand = new SplittableRandom();
                int[] indices = new int[dataNodes.length];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = i;
                }
                // Fisher-Yates shuffle: each position swaps with a random index below it, so the
                // first nbNodes indices form a uniform random subset. For example, 5 data nodes
                // with a setting of 2 give 2 distinct random ids. A new random source is used per
                // instance, so two instances may pick different nodes.
                for (int i = dataNodes.length; i > 1; i--) {
                    int j = rand.nextInt(i);
                    int tmp = indices[i - 1];
                    indices[i - 1] = indices[j];
                    indices[j] = tmp;
                }

                String[] targetNodes = new String[nbNodes];
                for (int i = 0; i < nbNodes; i++) {
                    targetNodes[i] = dataNodes[indices[i]];
                }
                this.nodes = targetNodes;
            }
        }
    }
}
