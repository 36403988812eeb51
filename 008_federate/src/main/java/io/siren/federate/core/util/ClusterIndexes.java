package io.siren.federate.core.util;

import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.core.nodes.FederateNodes;

import org.elasticsearch.cluster.service.ClusterService;

/**
 * Helper class to retrieve information from the current ClusterState
 */
public class ClusterIndexes {

    private ClusterIndexes() {
    }


    /**
     * Check if the connector metadata of the cluster state contains the given index
     */
    public static boolean hasIndex(ClusterService clusterService, final String index) {
        ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(clusterService.state());
        return metadata != null && metadata.getVirtualIndices().containsKey(index);
    }
}
