package io.siren.federate.core.index;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;

/**
 * Index listener of the node, registered on every index module. When an index is removed from the
 * node it reports it, with the reason and whether the index is still in the cluster state.
 */
public class IndexCleanupListener implements IndexEventListener {

    private static final Logger logger = LogManager.getLogger(IndexCleanupListener.class);

    private final ClusterService clusterService;

    public IndexCleanupListener(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    @Override
    public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndexRemovalReason reason) {
        logger.debug("[{}] index {} removed from the node ({}), still in the cluster: {}", clusterService.getNodeName(), index, reason,
                reason != IndexRemovalReason.DELETED);
    }
}
