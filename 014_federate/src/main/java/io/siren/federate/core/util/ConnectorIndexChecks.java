package io.siren.federate.core.util;

import io.siren.federate.connector.virtualindex.ClusterMetadata;

import org.elasticsearch.cluster.service.ClusterService;

/** Utils for connector index check */
public class ConnectorIndexChecks {
  private ConnectorIndexChecks() {}

  /**
   * check if index is registered in the connector indices metadata of the cluster state
   *
   * @param clusterService cluster service
   * @param index index name
   * @return true if index is registered as a connector index
   */
  public static boolean hasConnectorIndex(ClusterService clusterService, String index) {
    // The custom metadata is absent until a connector index is registered. Null then means the
    // index is not a connector index.
    ClusterMetadata metadata =
        clusterService.state().metadata().custom("siren.connector.indices");
    return metadata != null && metadata.getVirtualIndices().containsKey(index);
  }
}
