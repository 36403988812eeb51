package io.siren.federate.core.planner;

import io.siren.federate.core.tuple.manager.hash.action.TargetNodesAction;

import java.util.SplittableRandom;

import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;

/**
 * Holds the nodes to send work to: either one entry, "data:true" (the data role name plus
 * ":true"), which matches every data node, or the ids of randomly chosen distinct data nodes.
 */
public final class TargetNodes {
  public final String[] nodes;

  public TargetNodes(final PlannerContext context) {
    // -1 means every data node. 0 gives an empty array.
    final int nbNodes = context.getClusterService().getClusterSettings().get(TargetNodesAction.NUMBER_OF_NODES);
    
    if (nbNodes == -1) {
      // Use all the nodes
      nodes = new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"};
     
    } else {
      // Get the cluster service
      final ClusterService clusterService = context.getClusterService();
      // Get the list of data nodes
      final String[] dataNodes = clusterService.state().nodes().getDataNodes().keys().toArray(String.class);
      
      // Asking for more nodes than exist is rejected. Asking for exactly as many falls back to the
      // all-data-nodes filter.
      if (nbNodes > dataNodes.length) {
        throw new IllegalArgumentException(String.format("Setting %s is set to %d but should be lower than or equal to the number of available of data nodes (%d)", "siren.io.tuple.collector.hash.number_of_nodes", nbNodes, dataNodes.length));
        
      } else if (nbNodes == dataNodes.length) {
        // Use all the data nodes
        nodes = new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"};
      } else {
        // Here, we create a list of random distinct indices
        final SplittableRandom rand = new SplittableRandom();
        final int[] indices = new int[dataNodes.length];
        
        for (int i = 0; i < indices.length; i++) {
          indices[i] = i;
        }
        
        // Fisher-Yates shuffle, so every ordering is equally likely. Taking the first nbNodes
        // entries then gives a uniform random subset with no duplicates. For example, 5 data nodes
        // and nbNodes 2 yields two distinct random ids.
        for (int i = dataNodes.length ; i > 1 ; i--) {
          final int j = rand.nextInt(i);
          final int tmp = indices[i - 1];
          indices[i - 1] = indices[j];
          indices[j] = tmp;
        }
        
        // We have a list of random distinct indices. We now use the first nbNodes indices to get the list of data nodes
        final String[] targetNodes = new String[nbNodes];
        for (int i = 0; i < nbNodes; i++) {
          targetNodes[i] = dataNodes[indices[i]];
        }
        
        nodes = targetNodes;
      }
    }
  }
}
