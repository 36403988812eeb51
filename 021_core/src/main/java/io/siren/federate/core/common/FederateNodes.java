/*
 * Static helpers that pick federate-enabled nodes out of the cluster state, with every node filter
 * going through isFederateEnabled. Some helpers start from the map of data nodes, others from node
 * selectors resolved by DiscoveryNodes. Each call reads the current cluster state from the
 * ClusterService, so two calls can see different node sets. The class also reads the license entry
 * kept in cluster metadata.
 */
package io.siren.federate.core.common;

import io.siren.federate.core.license.LicenseMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;

public class FederateNodes {

  /**
   * Builds the selector "data:true" from the data role name. When passed to resolveNodes it
   * selects data-role nodes, which getFederateDataNodeIds relies on.
   */
  public static final String DATA_ROLE_SETTING = DiscoveryNodeRole.DATA_ROLE.roleName().concat(":true");
  public static final String[] DATA_NODE_ROLES = new String[] { DATA_ROLE_SETTING };

  // A node is federate-enabled when it carries the "federate.enabled" attribute set to "true"
  public static boolean isFederateEnabled(DiscoveryNode node) {
    return "true".equals(node.getAttributes().get("federate.enabled"));
  }

  /**
   * Keyed by node id, as in getDataNodes. A HashMap gives no iteration order, so the array from
   * getFederateDataNodeArray has no stable node order.
   */
  private static Map<String, DiscoveryNode> getFederateDataNodes(ClusterState clusterState) {
    Map<String, DiscoveryNode> dataNodes = clusterState.nodes().getDataNodes();
    Map<String, DiscoveryNode> federateDataNodes = new HashMap<>(dataNodes.size());

    for (Map.Entry<String, DiscoveryNode> entry: dataNodes.entrySet()) {
      if (isFederateEnabled(entry.getValue())) {
        federateDataNodes.put(entry.getKey(), entry.getValue());
      }
    }

    return federateDataNodes;
  }

  /**
   * Counts the same nodes getFederateDataNodes would keep, without building a map. For example,
   * three data nodes of which two carry the attribute give 2.
   */
  public static int countFederateDataNodes(ClusterState clusterState) {
    Map<String, DiscoveryNode> dataNodes = clusterState.nodes().getDataNodes();
    int count = 0;
    for (Map.Entry<String, DiscoveryNode> entry: dataNodes.entrySet()) {
      if (isFederateEnabled(entry.getValue())) {
        count++;
      }
    }

    return count;
  }

  public static int countFederateDataNodes(ClusterService clusterService) {
    return countFederateDataNodes(clusterService.state());
  }

  /**
   * Nodes that resolve but are not federate-enabled are dropped silently, unlike
   * resolveFederateNode, which throws.
   */
  public static DiscoveryNode[] resolveFederateNodes(ClusterService clusterService, String[] nodes) {
    DiscoveryNodes discoveryNodes = clusterService.state().nodes();
    String[] resolvedNodes = discoveryNodes.resolveNodes(nodes);
    List<DiscoveryNode> nodesList = new ArrayList<>(resolvedNodes.length);
    for (String nodeId : resolvedNodes) {
      DiscoveryNode node = discoveryNodes.get(nodeId);
      if (isFederateEnabled(node)) {
        nodesList.add(node);
      }
    }

    return nodesList.toArray(new DiscoveryNode[0]);
  }

  public static DiscoveryNode[] getFederateDataNodeArray(ClusterService clusterService) {
    return getFederateDataNodes(clusterService.state()).values().toArray(DiscoveryNode[]::new);
  }

  /**
   * Throws IllegalArgumentException when the resolved node lacks the attribute, so callers get
   * either a federate node or an exception.
   */
  public static DiscoveryNode resolveFederateNode(ClusterService clusterService, String node) {
    DiscoveryNode resolvedNode = clusterService.state().nodes().resolveNode(node);
    if (!isFederateEnabled(resolvedNode)) {
      throw new IllegalArgumentException("resolved [" + node + "] node is not federate-enabled");
    }

    return resolvedNode;
  }

  /**
   * Applies the same filtering as resolveFederateNodes but returns node ids, for callers that
   * address nodes by id.
   */
  public static String[] resolveFederateNodeIds(ClusterService clusterService, String... nodes) {
    DiscoveryNodes discoveryNodes = clusterService.state().nodes();
    String[] resolvedNodes = discoveryNodes.resolveNodes(nodes);
    List<String> nodesList = new ArrayList<>(resolvedNodes.length);
    for (String nodeId : resolvedNodes) {
      DiscoveryNode node = discoveryNodes.get(nodeId);
      if (isFederateEnabled(node)) {
        nodesList.add(node.getId());
      }
    }

    return nodesList.toArray(new String[0]);
  }

  public static String[] getFederateDataNodeIds(ClusterService clusterService) {
    return resolveFederateNodeIds(clusterService, DATA_ROLE_SETTING);
  }

  /**
   * Reads the custom metadata entry registered under "siren_license".
   */
  public static LicenseMetadata getLicense(ClusterState clusterState) {
    return clusterState.metadata().custom("siren_license");
  }

}
