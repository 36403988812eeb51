package io.siren.federate.connector.action.ingestion.sample;

import io.siren.federate.connector.ingestion.IngestionHandler;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.BaseTransportAction;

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

/**
 * Samples a datasource by handing the request's id, query and limits to the ingestion handler.
 */
public class TransportSampleAction extends BaseTransportAction<SampleRequest, SampleResponse> {

  private final IngestionHandler ingestionHandler;

  @Inject
  public TransportSampleAction(final Settings settings,
                               final TransportService transportService,
                               final ClusterService clusterService,
                               final ThreadPool threadPool,
                               final ActionFilters actionFilters,
                               final IngestionHandler ingestionHandler
  ) {
    super(settings, SampleAction.ACTION_NAME, transportService, clusterService, actionFilters, SampleRequest::new, threadPool);
    this.ingestionHandler = ingestionHandler;
  }

  @Override
  protected ClusterBlockException checkRequestBlock(SampleRequest request, ClusterState state) {
    // Refuses the request while the index named by the DATASOURCE_INDEX setting carries a read
    // block.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.DATASOURCE_INDEX.get(settings));
  }

  @Override
  protected final String getExecutor() {
    // Sampling runs on the management thread pool.
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected final SampleResponse readResult(final StreamInput in) throws IOException {
    return new SampleResponse(in);
  }

  @Override
  protected final void executeOperation(SampleRequest request, ActionListener<SampleResponse> listener) {
    // The handler completes the listener itself, with either a response or a failure. Nothing else
    // answers it here.
    ingestionHandler.sample(request.getId(), request.getQuery(), request.getRowLimit(), request.getMaxTextSize(), listener);
  }
}
