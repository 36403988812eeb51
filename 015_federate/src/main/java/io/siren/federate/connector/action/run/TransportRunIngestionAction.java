/*
 * Starts a stored ingestion as a background job through the JdbcRandomNodeAction base. The call
 * first checks for a read block on the ingestions index, then runs on the jobs-management
 * executor. It loads the ingestion by id from the IngestionStore. It then builds an IngestionJob
 * from the settings, job service, runner and thread pool, and submits it to JobService. The
 * listener gets a RunIngestionResponse with found set to true and the new job's id, or else the
 * failure from the lookup or the submission.
 */
package io.siren.federate.connector.action.run;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.ingestion.IngestionJob;
import io.siren.federate.connector.ingestion.IngestionRunner;
import io.siren.federate.connector.ingestion.IngestionStore;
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

public class TransportRunIngestionAction extends JdbcRandomNodeAction<ConfigDocumentGetRequest, RunIngestionResponse> {
    protected final JobService jobService;
    protected final IngestionStore ingestionService;
    protected final IngestionRunner ingestionHandler;
    /**
     * A second reference to the thread pool passed to the constructor, kept so each IngestionJob
     * built in executeRequest receives it.
     */
    private final ThreadPool threadPool2;

    @Inject
    public TransportRunIngestionAction(final Settings settings, final TransportService transportService, final ClusterService clusterService,
                                       final ThreadPool threadPool, final ActionFilters actionFilters, final JobService jobService,
                                       final IngestionStore ingestionService, final IngestionRunner ingestionHandler) {
        super(settings, "cluster:admin/federate/connector/ingestion/run", transportService, clusterService, actionFilters, ConfigDocumentGetRequest::new,
                threadPool);
        this.jobService = jobService;
        this.ingestionService = ingestionService;
        this.ingestionHandler = ingestionHandler;

        threadPool2 = threadPool;
    }

    /**
     * Checks that the ingestion index is not blocked for reads.
     */
    @Override
    protected ClusterBlockException checkBlocks(final ConfigDocumentGetRequest request, final ClusterState state) {
        // The index name comes from the ingestions index setting, read from node settings on each
        // call; a null result lets the request run.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.ingestionsIndexSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        // Work for this action runs on the thread pool registered under this name, apart from the
        // "management" pool used for samples.
        return "federate.connector.jobs.management";
    }

    /* ****************************************************************************
     * Request reader and executor
     **************************************************************************** */

    @Override
    protected final RunIngestionResponse readResponse(final StreamInput in) throws IOException {
        return new RunIngestionResponse(in);
    }

    @Override
    protected final void executeRequest(final ConfigDocumentGetRequest request, final ActionListener<RunIngestionResponse> listener) {
        // The lookup is asynchronous: the first callback receives the stored ingestion, and the
        // second, listener::onFailure, forwards lookup errors unchanged.
        ingestionService.getIngestion(request.getId(), (ingestion) -> {
            try {
                // The job id is the ingestion id, so the ingestion search finds the running job
                // under it.
                final IngestionJob ingestionJob = new IngestionJob(
                        settings, jobService, ingestionHandler, ingestion.getId(), ingestion, threadPool2);
                // Submission comes before the response, so the returned job id belongs to a job
                // that JobService accepted; a refused submission is reported through
                // JobService.JobException instead.
                jobService.submit(ingestionJob);
                // found is fixed to true because this callback runs only after the ingestion has
                // been loaded.
                listener.onResponse(new RunIngestionResponse(ingestion.getId(),
                        true, ingestionJob.getId()));
            } catch (JobService.JobException e) {
                listener.onFailure(e);
            }
        }, listener::onFailure);
    }
}
