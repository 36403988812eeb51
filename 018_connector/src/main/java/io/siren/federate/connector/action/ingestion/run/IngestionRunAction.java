/*
 * Starts an ingestion as a job and answers once it has been handed to JobService. executeJob loads
 * the stored ingestion by id and version through IngestionService, whose callback receives the
 * decrypted definition. An IngestionJob is built from it with the node settings, the job and query
 * services and the job client, and is then submitted. The response carries the ingestion id, its
 * version, a true flag and the new job id, which the job actions such as abort take. A read block
 * on the connector's index rejects the request.
 */
package io.siren.federate.connector.action.ingestion.run;

import io.siren.federate.connector.action.JdbcRoutingAction;
import io.siren.federate.connector.action.common.request.JobRequest;
import io.siren.federate.connector.ingestion.IngestionJob;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.query.QueryService;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class IngestionRunAction extends JdbcRoutingAction<IngestionRunResponse, JobRequest> {

    /**
     * Used twice per run: handed into the new IngestionJob and used to submit it.
     */
    protected final JobService jobService;

    protected final IngestionService ingestionService;

    protected final QueryService queryService;

    @Inject
    public IngestionRunAction(final Settings settings, final TransportService transportService,
                              final ClusterService clusterService, final ThreadPool threadPool,
                              final ActionFilters actionFilters,
                              final IndexNameExpressionResolver indexNameExpressionResolver,
                              final JobService jobService, final IngestionService ingestionService,
                              final QueryService queryService) {
        super(settings, "cluster:admin/federate/connector/ingestion/run", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, JobRequest::new);
        this.jobService = jobService;
        this.ingestionService = ingestionService;
        this.queryService = queryService;
    }

    @Override
    protected ClusterBlockException readBlockException(final JobRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                                                    ConnectorSettings.indexSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        // Same pool name AbortJobAction uses for its node work.
        return "federate.connector.jobs";
    }

    @Override
    protected final IngestionRunResponse createResponse() {
        return new IngestionRunResponse();
    }

    @Override
    protected final void executeJob(final JobRequest request, final ActionListener<IngestionRunResponse> actionListener) {
        // The second callback sends lookup failures straight to the listener, so no job is built
        // when the ingestion cannot be loaded.
        ingestionService.getIngestion(request.getId(), request.getVersion(), decryptedIngestion -> {
            try {
                final IngestionJob ingestionJob = new IngestionJob(settings, jobService, queryService,
                                                                   jobService.getClient(), decryptedIngestion);
                jobService.submit(ingestionJob);
                // The listener is answered right after submit returns, with the id generated by
                // the job itself.
                actionListener.onResponse(new IngestionRunResponse(decryptedIngestion.getId(),
                                                                   decryptedIngestion.getVersion(),
                                                                   true, ingestionJob.getJobId()));
            } catch (JobService.JobAlreadyRunningException e) {
                // When submit rejects the job with JobAlreadyRunningException, that becomes the
                // caller's failure; only this exception type is caught here.
                actionListener.onFailure(e);
            }
        }, actionListener::onFailure);
    }
}
