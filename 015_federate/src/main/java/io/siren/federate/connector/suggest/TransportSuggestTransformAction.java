/*
 * Serves transform suggestions through the JdbcRandomNodeAction parent: the request's id and query
 * are handed to the IngestionQueryRunner, which answers the listener with a
 * SuggestTransformResponse. The work is given to the management thread pool. A response arriving
 * from the stream is rebuilt by readResponse. A read block on the index named by the ingestions
 * index setting stops the request first.
 */
package io.siren.federate.connector.suggest;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.ingestion.IngestionQueryRunner;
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

public class TransportSuggestTransformAction extends JdbcRandomNodeAction<ConfigDatasourceRequest, SuggestTransformResponse> {

  private final IngestionQueryRunner ingestionHandler;

  @Inject
  public TransportSuggestTransformAction(final Settings settings, final TransportService transportService,
                                         final ClusterService clusterService, final ThreadPool threadPool,
                                         final ActionFilters actionFilters, final IngestionQueryRunner ingestionHandler) {
    super(settings, SuggestTransformAction.ACTION_NAME, transportService, clusterService, actionFilters,
            ConfigDatasourceRequest::new, threadPool);
    this.ingestionHandler = ingestionHandler;
  }

  @Override
  protected ClusterBlockException checkBlocks(ConfigDatasourceRequest request, ClusterState state) {
    // Returns a READ-level block on the index named by ingestionsIndexSetting, or null when that
    // index can be read.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
  }

  @Override
  protected final String executorName() {
    // Names the MANAGEMENT pool as this action's executor.
    return ThreadPool.Names.MANAGEMENT;
  }

  @Override
  protected final SuggestTransformResponse readResponse(final StreamInput in) throws IOException {
    // Relies on SuggestTransformResponse.writeTo and its stream constructor keeping the same field
    // order, since the response is rebuilt through that constructor.
    return new SuggestTransformResponse(in);
  }

  @Override
  protected final void executeRequest(final ConfigDatasourceRequest request,
                                  final ActionListener<SuggestTransformResponse> listener) {
    // IngestionQueryRunner answers the listener itself, with both the response and any failure.
    ingestionHandler.suggestTransforms(request.getId(), request.getQuery(), listener);
  }
}
