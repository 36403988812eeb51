package io.siren.federate.connector.action.ingestion.suggest;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.ingestion.IngestionQueryRunner;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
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

/**
 * Suggests the transforms of the columns a datasource query returns.
 */
public class TransportSuggestIngestionAction extends ConnectorTransportAction<ConfigDatasourceRequest, SuggestTransformResponse> {

    private final IngestionQueryRunner ingestionHandler;

    @Inject
    public TransportSuggestIngestionAction(final Settings settings, final TransportService transportService,
                                           final ClusterService clusterService, final ThreadPool threadPool,
                                           final ActionFilters actionFilters, final IngestionQueryRunner ingestionHandler) {
        super(settings, SuggestIngestionAction.ACTION_NAME, transportService, clusterService, actionFilters,
                ConfigDatasourceRequest::new, threadPool);
        this.ingestionHandler = ingestionHandler;
    }

    @Override
    protected ClusterBlockException checkBlock(ConfigDatasourceRequest request, ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected final ExecutorService executor(final ThreadPool threadPool) {
        return threadPool.executor(ThreadPool.Names.MANAGEMENT);
    }

    @Override
    protected final SuggestTransformResponse readResponse(final StreamInput in) throws IOException {
        return new SuggestTransformResponse(in);
    }

    @Override
    protected final void doExecute(ConfigDatasourceRequest request, ActionListener<SuggestTransformResponse> listener) {
        ingestionHandler.suggestTransforms(request.getId(), request.getQuery(), listener);
    }
}
