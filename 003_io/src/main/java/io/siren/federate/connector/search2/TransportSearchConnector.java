/*
 * Lists all virtual indices as a master-node action. Each request is built already pointing at the
 * connector index and is checked for read blocks on that index. On the master, the service's
 * asynchronous lookup of all virtual indices is turned into a SearchConnectorResponse. The work
 * runs on the search thread pool.
 */
package io.siren.federate.connector.search2;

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

public class TransportSearchConnector
        extends TransportMasterNodeAction<ConnectorInternalRequest, SearchConnectorResponse> {

  /**
   * Source of the virtual-index list returned by masterOperation.
   */
  private final VirtualIndexService connectorIndexService;
  /**
   * Node settings, kept to resolve the connector index name in checkBlock. They are protected, so
   * subclasses can read them too.
   */
  protected final Settings connectorSettings;


  @Inject
  public TransportSearchConnector(Settings settings, TransportService transportService, ClusterService clusterService,
                                  ThreadPool threadPool, ActionFilters actionFilters,
                                  IndexNameExpressionResolver indexNameExpressionResolver,
                                  VirtualIndexService indexService) {
    super(settings, "indices:admin/federate/connector/search", transportService, clusterService, threadPool, actionFilters,
            indexNameExpressionResolver, () -> {
      ConnectorInternalRequest request = new ConnectorInternalRequest();
      request.setIndex(ConnectorSettings.CONNECTOR_INDEX.get(settings));
      return request;
    });
    this.connectorSettings = settings;
    this.connectorIndexService = indexService;
  }


  @Override
  protected String executor() {
    // The listing is read-only, so it runs on the SEARCH pool rather than the MANAGEMENT pool that
    // the put action uses.
    return ThreadPool.Names.SEARCH;
  }

  @Override
  protected SearchConnectorResponse newResponse() {
    return new SearchConnectorResponse();
  }

  @SuppressWarnings("RedundantThrows")
  @Override
  protected void masterOperation(ConnectorInternalRequest request, ClusterState state,
                                 final ActionListener<SearchConnectorResponse> listener) throws ElasticsearchException {

      // The request's fields are not consulted, because the whole list is always fetched.
      // ActionListener.wrap maps a successful list into the response and sends any failure,
      // including one thrown while building the response, to listener.onFailure.
      connectorIndexService.getAllVirtualIndices(ActionListener.wrap(
              indices -> listener.onResponse(new SearchConnectorResponse(indices)),
              listener::onFailure
      ));
  }

  @Override
  protected ClusterBlockException checkBlock(ConnectorInternalRequest request, ClusterState state) {
    // Uses the READ level to match the listing: a READ block on the connector index fails the
    // request, while a write block alone does not, and null lets it run.
    return state.blocks()
            .indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.CONNECTOR_INDEX.get(connectorSettings));
  }

}
