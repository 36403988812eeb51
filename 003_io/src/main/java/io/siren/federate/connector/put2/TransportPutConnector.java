/*
 * Runs virtual-index creation as a master-node action. The request is routed to the elected master
 * and checked against write blocks on the connector index. It is then handed to
 * VirtualIndexService on the management thread pool. The service completes the listener itself, so
 * both the reply and any failure come from it.
 */
package io.siren.federate.connector.put2;

import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportPutConnector extends TransportMasterNodeAction<CreateVirtualIndexRequest, CreateVirtualIndexResponse> {

  /**
   * Kept because the connector index name is read from these settings on every block check.
   */
  private final Settings nodeSettings;
  /**
   * Does the actual creation, while this class only routes requests to it.
   */
  private final VirtualIndexService connectorIndexService;

  @Inject
  public TransportPutConnector(Settings settings, TransportService transportService, ClusterService clusterService,
                               ThreadPool threadPool, ActionFilters actionFilters,
                               IndexNameExpressionResolver indexNameExpressionResolver, VirtualIndexService indexService) {
    // CreateVirtualIndexRequest::new is what the transport layer uses to build each incoming
    // request before reading its fields.
    super(settings, "indices:admin/federate/connector/put", transportService, clusterService, threadPool, actionFilters,
            indexNameExpressionResolver, CreateVirtualIndexRequest::new);
    this.nodeSettings = settings;
    this.connectorIndexService = indexService;
  }


  @Override
  protected String executor() {
    // masterOperation runs on the MANAGEMENT pool, not the SEARCH pool that the listing action
    // uses.
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected CreateVirtualIndexResponse newResponse() {
    return new CreateVirtualIndexResponse();
  }

  @SuppressWarnings("RedundantThrows")
  @Override
  protected void masterOperation(CreateVirtualIndexRequest request, ClusterState state, ActionListener<CreateVirtualIndexResponse> listener) throws ElasticsearchException {
      // The listener is passed straight through, so this method returns before creation finishes.
      // The service must call onResponse or onFailure exactly once to answer the caller.
      this.connectorIndexService.createVirtualIndex(request, listener);
  }

  @Override
  protected ClusterBlockException checkBlock(CreateVirtualIndexRequest request, ClusterState state) {
    // A WRITE-level block on the index named by CONNECTOR_INDEX rejects the put. A null result
    // lets it proceed.
    return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.CONNECTOR_INDEX.get(nodeSettings));
  }

}
