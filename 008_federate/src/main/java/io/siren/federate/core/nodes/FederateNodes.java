/*
 * Static helpers that pick Federate-enabled nodes, those whose federate.enabled attribute is the
 * string true, out of the cluster state, and read two custom metadata entries. Helpers that take a
 * ClusterService read its current state at call time, once per call, so the node ids and node
 * lookups inside one call come from the same snapshot. Data nodes are chosen either from the
 * cluster's data node map or through the data:true selector.
 */
package io.siren.federate.core.nodes;

import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.core.license.LicenseMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.service.ClusterService;

public class FederateNodes {

    /**
     * Becomes the selector data:true, which resolveNodes matches against data-role nodes.
     */
    public static final String dataNodeAttribute = DiscoveryNodeRole.DATA_ROLE.roleName().concat(":true");
    /**
     * Becomes the selector connector.jdbc:true, matching nodes that carry that attribute.
     */
    public static final String jdbcNodeAttribute = "connector.jdbc".concat(":true");
    public static final String[] dataNodeAttributes = new String[]{dataNodeAttribute};
    @Deprecated
    public static final String[] legacyNodeAttributes = new String[]{dataNodeAttribute, jdbcNodeAttribute};

    /**
     * Check if the node is configured to use the Federate framework
     */
    public static boolean isFederateNode(DiscoveryNode node) {
        // A missing attribute gives null and counts as not enabled; the match is case-sensitive,
        // so TRUE is not accepted.
        return "true".equals(node.getAttributes().get("federate.enabled"));
    }

    /**
     * Keeps the node id keys of the data node map and drops nodes that fail isFederateNode.
     */
    private static Map<String, DiscoveryNode> federateDataNodes(ClusterState clusterState) {
        Map<String, DiscoveryNode> dataNodes = clusterState.nodes().getDataNodes();
        Map<String, DiscoveryNode> federateDataNodes = new HashMap<>(dataNodes.size());
        for (Map.Entry<String, DiscoveryNode> entry : dataNodes.entrySet()) {
            if (isFederateNode(entry.getValue())) {
                federateDataNodes.put(entry.getKey(), entry.getValue());
            }
        }

        return federateDataNodes;
    }

    /**
     * Counts the same nodes federateDataNodes keeps, without building a map; e.g. three data nodes
     * with two enabled give 2.
     */
    public static int countFederateDataNodes(ClusterState clusterState) {
        Map<String, DiscoveryNode> dataNodes = clusterState.nodes().getDataNodes();
        int count = 0;
        for (Map.Entry<String, DiscoveryNode> entry : dataNodes.entrySet()) {
            if (isFederateNode(entry.getValue())) {
                count++;
            }
        }
        return count;
    }

    public static int countFederateDataNodes(ClusterService clusterService) {
        return countFederateDataNodes(clusterService.state());
    }

    /**
     * This method transform a list of resolved nodes, potentially having mixed node types (Federate nodes or
     * not), and filters only the Federate nodes.
     * If no federate nodes are found, the method returns an empty array.
     */
    public static DiscoveryNode[] resolveFederateNodes(ClusterService clusterService, String[] targetNodes) {
        var nodes = clusterService.state().nodes();
        // Selectors such as data:true are expanded to node ids before filtering.
        String[] nodeIds = nodes.resolveNodes(targetNodes);
        List<DiscoveryNode> federateNodes = new ArrayList<>(nodeIds.length);
        for (String nodeId: nodeIds) {
            // Looked up in the same snapshot that resolved the ids.
            var concreteNode = nodes.get(nodeId);
            if (isFederateNode(concreteNode)) {
                federateNodes.add(concreteNode);
            }
        }

        return federateNodes.toArray(new DiscoveryNode[0]);
    }

    public static DiscoveryNode[] getFederateDataNodes(ClusterService clusterService) {
        // Array order follows HashMap iteration and is not tied to node order.
        return federateDataNodes(clusterService.state()).values()
            .toArray(DiscoveryNode[]::new);
    }

    public static DiscoveryNode resolveFederateNode(ClusterService clusterService, String node) {
        var resolvedNode = clusterService.state().nodes().resolveNode(node);
        // A resolved node without the attribute is rejected instead of filtered out, because the
        // caller named this single node.
        if (!isFederateNode(resolvedNode)) {
            throw new IllegalArgumentException("resolved [" + node + "] node is not federate-enabled");
        }
        return resolvedNode;
    }

    public static String[] resolveFederateNodeIds(ClusterService clusterService, String... targetNodes) {
        var nodes = clusterService.state().nodes();
        String[] nodeIds = nodes.resolveNodes(targetNodes);
        List<String> federateNodeIds = new ArrayList<>(nodeIds.length);
        for (String nodeId: nodeIds) {
            var concreteNode = nodes.get(nodeId);
            if (isFederateNode(concreteNode)) {
                // The node's id is returned, not the selector string, so e.g. a node name given as
                // a target comes back as its id.
                federateNodeIds.add(concreteNode.getId());
            }
        }

        return federateNodeIds.toArray(new String[0]);
    }

    public static String[] getFederateDataNodeIds(ClusterService clusterService) {
        // Unlike getFederateDataNodes, this goes through selector resolution, but both keep only
        // enabled data nodes.
        return resolveFederateNodeIds(clusterService, dataNodeAttribute);
    }

    public static String[] getFederateConnectorNodeIds(ClusterService clusterService) {
        return resolveFederateNodeIds(clusterService, jdbcNodeAttribute);
    }

    public static ClusterMetadata getConnectorIndicesMetadata(ClusterState clusterState) {
        // Returns null when the metadata has no custom entry under this key.
        return clusterState.metadata().custom("siren.connector.indices");
    }

    public static LicenseMetadata getLicenseMetadata(ClusterState clusterState) {
        return clusterState.metadata().custom("siren_license");
    }

}
