package io.siren.federate.core.planner;

import io.siren.federate.core.common.FederateNodes;
import io.siren.federate.core.task.exec.ExecutionSettings;

import java.util.SplittableRandom;

/**
 * Picks the data nodes the pipeline targets, limited by the NUMBER_OF_NODES setting.
 */
public final class DataNodeSelector {

    public final String[] nodeNames;

    public DataNodeSelector(PlannerServices context) {
        final int nbNodes = context.getClusterService().getClusterSettings().get(ExecutionSettings.NUMBER_OF_NODES);

        // -1 means no limit. nodeNames then holds FederateNodes.DATA_NODE_ROLES rather than
        // individual node ids.
        if (nbNodes == -1) {
            // No override, continue without further checks
            this.nodeNames = FederateNodes.DATA_NODE_ROLES;
        } else {
            // Validate and filter
            final String[] dataNodes = FederateNodes.getFederateDataNodeIds(context.getClusterService());

            // Asking for more nodes than exist fails at construction, before any planning uses the
            // selector.
            if (nbNodes > dataNodes.length) {
                throw new IllegalArgumentException(String.format(
                        "Setting %s is set to %d but should be lower than or equal to the number of available of data nodes (%d)",
                        "siren.io.pipeline.number_of_nodes", nbNodes, dataNodes.length
                ));
            } else if (nbNodes == dataNodes.length) {
                // Requested number of nodes is equal to the number of available nodes, we can continue as if the override is not enabled
                this.nodeNames = FederateNodes.DATA_NODE_ROLES;
            } else {
                // nbNodes is lower than the number of data nodes available, randomly select nodes from the list
                final SplittableRandom rand = new SplittableRandom();
                // Starts as the identity mapping, so after the shuffle each data node appears
                // exactly once.
                final int[] indices = new int[dataNodes.length];
                for (int index = 0; index < indices.length; index++) {
                    indices[index] = index;
                }

                // Shuffle the indices using the Fisher-Yates algorithm
                for (int index = dataNodes.length; index > 1; index--) {
                    // nextInt(index) returns 0..index-1, so the last unshuffled slot can swap with
                    // any earlier slot or with itself. This keeps every permutation equally
                    // likely.
                    final int randomIndex = rand.nextInt(index);
                    final int tmp = indices[index - 1];
                    indices[index - 1] = indices[randomIndex];
                    indices[randomIndex] = tmp;
                }

                // Use a prefix from the random list
                final String[] targetNodes = new String[nbNodes];
                for (int index = 0; index < nbNodes; index++) {
                    // Takes the first nbNodes shuffled indices. With 4 nodes, nbNodes 2 and
                    // indices [2,0,3,1], the result is dataNodes[2] then dataNodes[0].
                    targetNodes[index] = dataNodes[indices[index]];
                }
                this.nodeNames = targetNodes;
            }
        }
    }
}
