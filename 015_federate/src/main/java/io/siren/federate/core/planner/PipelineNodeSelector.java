/*
 * Picks the nodes a pipeline runs on from the pipeline number-of-nodes cluster setting. With -1,
 * or with a count equal to the number of data nodes, it yields one data-role filter expression.
 * With a smaller non-negative count it yields that many distinct data node IDs drawn at random,
 * and with a larger count it throws.
 */
package io.siren.federate.core.planner;

import java.util.SplittableRandom;

import io.siren.federate.core.pipeline.settings.PipelineSettings;

import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.service.ClusterService;

public final class PipelineNodeSelector {
  /**
   * Holds either the single role:true filter or concrete node IDs, never both.
   */
  public final String[] targetNodeIds;

  public PipelineNodeSelector(PlannerContext context) {
    final int nbNodes = context.getClusterService().getClusterSettings()
        .get(PipelineSettings.NUMBER_OF_NODES);
    if (nbNodes == -1) {
      targetNodeIds = new String[] {DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"};
    } else {
      final ClusterService clusterService = context.getClusterService();
      final String[] dataNodes =
          clusterService.state().nodes().getDataNodes().keys().toArray(String.class);
      if (nbNodes > dataNodes.length) {
        throw new IllegalArgumentException(String.format(
            "Setting %s is set to %d but should be lower than or equal to the number of available of data nodes (%d)",
            "siren.io.pipeline.number_of_nodes", nbNodes, dataNodes.length));
      } else if (nbNodes == dataNodes.length) {
        // if nbNodes == dataNode.length we shouldn't need to randomize nodes
        targetNodeIds = new String[] {DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"};
      } else {
        // fisher-yates
        final SplittableRandom rand = new SplittableRandom();
        // index is the value of the array
        int indices[] = new int[dataNodes.length];
        for (int i = 0; i < indices.length; i++)
          indices[i] = i;
        // Fisher-Yates shuffle: nextInt(i) returns 0 to i-1, so slot i-1 may swap with itself and
        // every order is equally likely. For 4 data nodes and a count of 2, the first two shuffled
        // indices pick the nodes.
        for (int i = dataNodes.length; i > 1; i--) {
          int j = rand.nextInt(i);
          int tmp = indices[i - 1];
          indices[i - 1] = indices[j];
          indices[j] = tmp;
        }
        //take the first few of the shuffled nodes
        String[] targetNodes = new String[nbNodes];
        for (int i = 0; i < nbNodes; i++) {
          targetNodes[i] = dataNodes[indices[i]];
        }
        targetNodeIds = targetNodes;
      }
    }
  }

}
