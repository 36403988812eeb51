/*
 * Counts data nodes from the current cluster state on every call, unlike BasePlanner's snapshot at
 * construction.
 */
package io.siren.federate.core.planner;

import org.elasticsearch.cluster.service.ClusterService;

public class DataNodeCounter {

    private final ClusterService clusterService;

    public DataNodeCounter(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public int countDataNodes() {
        return clusterService.state().getNodes().getDataNodes().size();
    }

}
