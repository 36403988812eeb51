package io.siren.federate.connector.virtualindex;

import io.siren.federate.core.nodes.FederateNodes;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.cluster.service.ClusterService;

/**
 * Finds which index names are virtual indices, from the virtual indices published in the current
 * cluster state.
 */
public class VirtualIndexResolver {

    private final ClusterService clusterService;

    public VirtualIndexResolver(final ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * Returns the virtual indices among the given names, keyed by name. Other names, such as those
     * of Elasticsearch indices or patterns, are left out; a null list resolves to nothing.
     */
    public Map<String, VirtualIndex> resolve(final String... indices) {
        final Map<String, VirtualIndex> resolved = new HashMap<>();
        final ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(clusterService.state());
        if (metadata == null || indices == null) {
            return resolved;
        }
        final Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
        for (final String index : indices) {
            final VirtualIndex virtualIndex = virtualIndices.get(index);
            if (virtualIndex != null) {
                resolved.put(index, virtualIndex);
            }
        }
        return resolved;
    }
}
