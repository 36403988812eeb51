/*
 * Starts an ingestion job. operate loads the stored ingestion by id and version through
 * IngestionService, wraps it in an IngestionJob, starts the job with JobService and answers with
 * the ingestion's id and version plus the new job id. GetConfigRequest is the request type because
 * only an id and a version are needed. executorName names the thread pool for the work, and
 * checkClusterBlock refuses the action when the connector index has a read block.
 */
package io.siren.federate.connector.ingestion.run;

import io.siren.federate.connector.transport.JdbcRoutingTransportAction;
import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.ingestion.IngestionJob;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.query.ConnectorQueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.function.Consumer;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Implementation for the run ingestion action.
 */
public class TransportRunIngestionAction extends JdbcRoutingTransportAction<GetConfigRequest, RunIngestionResponse> {

    protected final JobService jobService;
    protected final IngestionService ingestionService;
    protected final ConnectorQueryService queryService;
    /**
     * The thread pool is kept only so it can be passed into each IngestionJob.
     */
    private final ThreadPool threadPool;

    @Inject
    public TransportRunIngestionAction(Settings settings, TransportService transportService,
                                       ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
                                       IndexNameExpressionResolver indexNameExpressionResolver,
                                       JobService jobService, IngestionService ingestionService,
                                       ConnectorQueryService queryService) {
        super(settings, "cluster:admin/federate/connector/ingestion/run", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, GetConfigRequest::new);
        this.jobService = jobService;
        this.ingestionService = ingestionService;
        this.queryService = queryService;
        this.threadPool = threadPool;
    }

    @Override
    protected ClusterBlockException checkClusterBlock(GetConfigRequest request, ClusterState state) {
        // READ is enough here, since this action only looks up the stored ingestion and does not
        // write the connector index.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.INDEX_NAME.get(settings));
    }

    @Override
    protected final String executorName() {
        return "federate.connector.jobs.management";
    }

    @Override
    protected final RunIngestionResponse readResponse(StreamInput in) throws IOException {
        // The response is rebuilt by creating an empty instance and then reading it, in the same
        // field order RunIngestionResponse.writeTo uses.
        RunIngestionResponse response = new RunIngestionResponse();
        response.readFrom(in);
        return response;
    }

    @Override
    protected final void operate(GetConfigRequest request, ActionListener<RunIngestionResponse> listener) {
        // The lookup is asynchronous: either the success callback runs with the decrypted
        // ingestion or the failure consumer gets the error. The cast gives listener::onFailure the
        // target type Consumer<Exception>.
        ingestionService.get(request.getId(), request.getVersion(),
                decryptedIngestion -> {
                    try {
                        // Each run builds a fresh job from the node settings, the services, the
                        // job log store, the loaded ingestion and the thread pool.
                        IngestionJob ingestionJob = new IngestionJob(settings, jobService, queryService,
                                jobService.getJobLogStore(), decryptedIngestion, threadPool);
                        // The job is started before replying, so the returned job id belongs to a
                        // job that JobService accepted.
                        jobService.start(ingestionJob);
                        listener.onResponse(new RunIngestionResponse(decryptedIngestion.getId(),
                                decryptedIngestion.getVersion(), true, ingestionJob.getJobId()));
                    } catch (JobService.JobException e) {
                        listener.onFailure(e);
                    }
                },
                (Consumer<Exception>) listener::onFailure);
    }
}
