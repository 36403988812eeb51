/*
 * Serves sample-ingestion requests. It rejects the call when the datasources index is read-blocked
 * and runs on the management executor. It then passes the id, query, row limit and text size to
 * IngestionRunner.previewQuery, which answers the listener directly. Responses from another node
 * are rebuilt through the SampleIngestionResponse stream constructor.
 */
package io.siren.federate.connector.action.sample;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.ingestion.IngestionRunner;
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

public class TransportSampleIngestionAction extends JdbcRandomNodeAction<SampleIngestionRequest, SampleIngestionResponse> {
    /**
     * Runner that produces the preview; this class does no processing of its own around the
     * result.
     */
    private final IngestionRunner ingestionHandler;

    @Inject
    public TransportSampleIngestionAction(final Settings settings, final TransportService transportService,
                                          final ClusterService clusterService, final ThreadPool threadPool,
                                          final ActionFilters actionFilters, final IngestionRunner ingestionHandler) {
        // Registers under SampleIngestionAction.NAME so that client calls of that action type
        // reach this handler, with SampleIngestionRequest::new as the reader for incoming
        // requests.
        super(settings, SampleIngestionAction.NAME, transportService, clusterService, actionFilters,
                SampleIngestionRequest::new, threadPool);
        this.ingestionHandler = ingestionHandler;
    }

    /**
     * Checks that the configured index is not blocked for reads.
     */
    @Override
    protected ClusterBlockException checkBlocks(final SampleIngestionRequest request, final ClusterState state) {
        // This check uses the datasources index setting rather than the ingestions index, read
        // from node settings on each call; null means there is no read block.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        // Runs on the pool named "management", not on the jobs-management pool used for starting
        // runs.
        return "management";
    }

    /* ****************************************************************************
     * Request reader and executor
     **************************************************************************** */

    @Override
    protected final SampleIngestionResponse readResponse(final StreamInput in) throws IOException {
        return new SampleIngestionResponse(in);
    }

    @Override
    protected final void executeRequest(final SampleIngestionRequest request, final ActionListener<SampleIngestionResponse> listener) {
        // The listener is passed on unchanged, so the response or failure the caller sees is
        // whatever previewQuery reports.
        ingestionHandler.previewQuery(request.getId(),
                request.getQuery(), request.getRowLimit(), request.getMaxTextSize(), listener);
    }
}
