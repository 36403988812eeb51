/*
 * Handles the transport action that fetches data source metadata. JdbcRandomNodeAction receives
 * the action name and the MetadataRequest reader. This class supplies the thread pool, the cluster
 * block check, the response reader and the processing step, which hands the request to
 * ConnectorQueryService.
 */
package io.siren.federate.connector.transport.metadata;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.jdbc.ConnectorQueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class MetadataTransportAction extends JdbcRandomNodeAction<MetadataRequest, MetadataResponse> {

  private final ConnectorQueryService queryService;
  
  @Inject
  public MetadataTransportAction(Settings settings,
      TransportService transportService, ClusterService clusterService,
      ThreadPool threadPool, ActionFilters actionFilters,
      ConnectorQueryService queryService) {
    
    // The action name identifies this action on the transport layer; MetadataRequest::new rebuilds
    // incoming requests from the stream.
    super(settings, "cluster:admin/federate/connector/datasource/metadata", 
        transportService, clusterService, actionFilters, MetadataRequest::new, threadPool);
    
    this.queryService = queryService;
  }

  @Override
  protected String executorName() {
    // Processing is scheduled on the MANAGEMENT thread pool.
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected ClusterBlockException checkBlock(MetadataRequest request, ClusterState state) {
    // Returns null when the connector index named in settings has no read-level block, letting the
    // request proceed; otherwise the block exception is returned.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
        (String) ConnectorSettings.INDEX_NAME_SETTING.get(settings));
  }

  @Override
  protected MetadataResponse readResponse(StreamInput in) throws IOException {
    // Deserializes with the stream constructor, so it depends on MetadataResponse.writeTo staying
    // in step.
    return new MetadataResponse(in);
  }

  @Override
  protected void processRequest(MetadataRequest request, ActionListener<MetadataResponse> listener) {
    // The listener is passed straight through, so the query service's result reaches the caller
    // through it.
    queryService.executeQuery(request, listener);
  }
}
