/*
 * Runs datasource metadata requests on the transport layer and hands the real work to a
 * QueryService. The constructor registers the action name and the DatasourceMetadataRequest stream
 * reader, and the executor picks the management thread pool. checkBlock guards against blocks on
 * the datasources index, and readResponse decodes replies from the stream. doExecute passes the
 * request and listener straight through, so the QueryService is responsible for completing the
 * listener.
 */
package io.siren.federate.connector.metadata;

import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.ConnectorTransportAction;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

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

public class TransportDatasourceMetadataAction
    extends ConnectorTransportAction<DatasourceMetadataRequest, DatasourceMetadataResponse> {

  /**
   * Injected service that receives each request together with its listener and completes it.
   */
  private final QueryService queryService;

  /**
   * Constructor
   */
  @Inject
  public TransportDatasourceMetadataAction(final Settings settings,
      final TransportService transportService, final ClusterService clusterService,
      final ThreadPool threadPool, final ActionFilters actionFilters,
      final QueryService queryService) {

    // DatasourceMetadataRequest::new is the reader used to decode incoming requests, so it must
    // stay in step with the request's writeTo.
    super(settings, DatasourceMetadataAction.ACTION_NAME, transportService,
        clusterService, actionFilters, DatasourceMetadataRequest::new, threadPool);

    this.queryService = queryService;
  }

  @Override
  protected ExecutorService executor(final ThreadPool threadPool) {
    // Metadata lookups are dispatched to the management thread pool.
    return threadPool.executor(ThreadPool.Names.MANAGEMENT);
  }

  @Override
  protected ClusterBlockException checkBlock(DatasourceMetadataRequest request, ClusterState state) {
    // Rejects the request while the datasources index carries a READ block.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
        ConnectorSettings.datasourcesIndexSetting.get(settings));
  }

  @Override
  protected DatasourceMetadataResponse readResponse(final StreamInput in)
      throws IOException {
    return new DatasourceMetadataResponse(in);
  }

  @Override
  protected void doExecute(DatasourceMetadataRequest request,
      ActionListener<DatasourceMetadataResponse> listener) {
    queryService.getDatasourceMetadata(request, listener);
  }

}
