package io.siren.federate.connector.metadata;

import io.siren.federate.connector.config.ConnectorSettings;
import io.siren.federate.connector.service.QueryService;
import io.siren.federate.connector.transport.ConnectorTransportAction;

import java.io.IOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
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

/**
 * Runs datasource metadata requests on the management thread pool and hands the work to
 * QueryService.
 */
public class TransportDatasourceMetadataAction
    extends ConnectorTransportAction {

  private final QueryService queryService;

  /**
   * Constructor
   */
  @Inject
  public TransportDatasourceMetadataAction(final Settings settings,
      final TransportService transportService, final ClusterService clusterService,
      final ThreadPool threadPool, final ActionFilters actionFilters,
      final QueryService queryService) {

    super(settings, DatasourceMetadataAction.ACTION_NAME, transportService,
        clusterService, actionFilters, DatasourceMetadataRequest::new, threadPool);

    this.queryService = queryService;
  }

  @Override
  protected String executor() {
    return ThreadPool.Names.MANAGEMENT;
  }

  protected ClusterBlockException checkBlock(DatasourceMetadataRequest request, ClusterState state) {
    // Rejects the request while the index named by the INDEX_NAME_KEY setting carries a READ
    // block.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
        (String) ConnectorSettings.SETTINGS.get(INDEX_NAME_KEY));
  }

  @Override
  protected DatasourceMetadataResponse readResponse(final StreamInput in)
      throws IOException {
    return new DatasourceMetadataResponse(in);
  }

  protected void doExecute(DatasourceMetadataRequest request,
      ActionListener<DatasourceMetadataResponse> listener) {
    queryService.fetchDatasourceMetadata(request, listener);
  }

  @Override
  protected ClusterBlockException checkBlock(ActionRequest request, ClusterState state) {
    // The base class works on ActionRequest. The cast relies on the action being registered with
    // DatasourceMetadataRequest::new, so any other request type throws ClassCastException here.
    return checkBlock((DatasourceMetadataRequest) request, state);
  }

  @Override
  protected void executeRequest(ActionRequest request, ActionListener listener) throws Exception {
    // This uses the same cast as checkBlock. The raw listener is passed unchecked to the typed
    // overload.
    doExecute((DatasourceMetadataRequest) request, listener);
  }

}
