/*
 * Runs a sample request by handing its datasource id, query, row limit and maximum text size to
 * the injected IngestionQueryRunner, which answers the listener itself. Before that, checkBlock
 * refuses the call while the datasources index named in settings is blocked for reads, and the
 * work is scheduled on the management thread pool. readResponse rebuilds a SampleResponse from the
 * stream when the response arrives over the transport layer.
 */
package io.siren.federate.connector.action.ingestion.sample;

import io.siren.federate.connector.ingestion.IngestionQueryRunner;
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

public class TransportSampleAction extends ConnectorTransportAction<SampleRequest, SampleResponse> {

  private final IngestionQueryRunner ingestionHandler;

  @Inject
  public TransportSampleAction(final Settings settings,
                               final TransportService transportService,
                               final ClusterService clusterService,
                               final ThreadPool threadPool,
                               final ActionFilters actionFilters,
                               final IngestionQueryRunner ingestionHandler
  ) {
    super(settings, SampleAction.ACTION_NAME, transportService, clusterService, actionFilters, SampleRequest::new, threadPool);
    this.ingestionHandler = ingestionHandler;
  }

  @Override
  protected ClusterBlockException checkBlock(SampleRequest request, ClusterState state) {
    // The index name is read from settings on each check; a null result means there is no read
    // block, and the action proceeds.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
  }

  @Override
  protected final ExecutorService executor(final ThreadPool threadPool) {
    return threadPool.executor(ThreadPool.Names.MANAGEMENT);
  }

  @Override
  protected final SampleResponse readResponse(final StreamInput in) throws IOException {
    return new SampleResponse(in);
  }

  @Override
  protected final void doExecute(SampleRequest request, ActionListener<SampleResponse> listener) {
    // No response is built here; the runner must call onResponse or onFailure on the listener.
    ingestionHandler.sampleIngestion(request.getId(), request.getQuery(), request.getRowLimit(), request.getMaxTextSize(), listener);
  }
}
