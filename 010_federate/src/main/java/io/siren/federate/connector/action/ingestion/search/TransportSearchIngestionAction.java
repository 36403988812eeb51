package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.TransportSearchConfigDocumentAction;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsAction;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsRequestBuilder;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsResponse;
import io.siren.federate.connector.client.ConnectorClient;
import io.siren.federate.connector.ingestion.IngestionConfig;
import io.siren.federate.connector.ingestion.IngestionJobResult;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action used to search for ingestion configurations.
 */
public class TransportSearchIngestionAction extends TransportSearchConfigDocumentAction<IngestionConfig, SearchIngestionRequest, SearchIngestionResponse> {

    /**
     * Used to send the running-jobs request, which may be handled on other nodes.
     */
    private final Client client;
    private final JobService jobService;

    @Inject
    public TransportSearchIngestionAction(final Settings settings,
                                          final TransportService transportService,
                                          final ClusterService clusterService,
                                          final ThreadPool threadPool,
                                          final ActionFilters actionFilters,
                                          final JobService jobService,
                                          final ConnectorClient client,
                                          final IndexNameExpressionResolver indexNameExpressionResolver,
                                          final IngestionService ingestionService) {
        super(settings, SearchIngestionAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService, SearchIngestionRequest::new, SearchIngestionResponse::new);
        this.client = client.getClient();
        this.jobService = jobService;
    }

    @Override
    protected SearchIngestionResponse buildResponse(final SearchIngestionRequest request,
                                                    final int totalHits,
                                                    final Map<String, IngestionConfig> records) {
        // Used when jobs are not requested or nothing was found, so both job maps in the response
        // are null.
        return new SearchIngestionResponse(totalHits, records, null, null);
    }

    private SearchIngestionResponse buildResponse(final int totalHits,
                                                  final Map<String, IngestionConfig> records,
                                                  final Map<String, JobStatus> runningJobs,
                                                  final Map<String, IngestionJobResult> lastJobs) {
        return new SearchIngestionResponse(totalHits, records, runningJobs, lastJobs);
    }

    @Override
    protected QueryBuilder buildQuery(final SearchIngestionRequest request) {
        return null;
    }

    @Override
    protected ClusterBlockException checkBlock(final SearchIngestionRequest request, final ClusterState state) {
        // A read block on the index that INDEX_NAMES gives for this document type rejects the
        // search; a null return means not blocked.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                (String) ConnectorSettings.INDEX_NAMES.get(documentType));
    }

    /**
     * Searches the ingestion configurations and, when the request asks for it, adds the last and the
     * running ingestion jobs of the found configurations.
     */
    @Override
    protected void masterOperation(final Task esTask,
                                   final SearchIngestionRequest request,
                                   final ClusterState state,
                                   final ActionListener<SearchIngestionResponse> listener) throws ElasticsearchException {
        getService().search(request.getFrom(),
                request.getSize(),
                buildQuery(request),
                request.getSortField(),
                request.getSortOrder(),
                request.getIncludes(),
                request.getExcludes(),
                ActionListener.wrap(searchResult -> {
                    // The search result pairs the total hit count with the records of this page
                    // keyed by id; the casts depend on that order.
                    final int totalHits = (Integer) searchResult.getFirst();
                    final Map<String, IngestionConfig> records = (Map<String, IngestionConfig>) searchResult.getSecond();
                    // An empty page skips both job lookups and answers like a request without
                    // jobs, with null job maps.
                    if (request.includeJobs() && !records.isEmpty()) {
                        final Map<String, IngestionJobResult> lastJobs = new HashMap<>();
                        final Map<String, JobStatus> runningJobs = new HashMap<>();
                        // The lookup is limited to the ids of this page; each job log found is
                        // passed to the callback, whose cast requires an ingestion job result.
                        this.jobService.getLastJobs(
                            records.keySet(),
                            JobType.INGESTION,
                            (jobId, jobLog) -> lastJobs.put(jobId, (IngestionJobResult) jobLog.getResult()),
                            ActionListener.wrap(
                                (Void nothing) -> new RunningJobsRequestBuilder(
                                client,
                                RunningJobsAction.INSTANCE)
                                .setJobType(JobType.INGESTION)
                                .execute(
                                    ActionListener.wrap((RunningJobsResponse rsp) -> {
                                        // Only the job type is set, so this lists every running
                                        // ingestion job, including ones whose ids are not on this
                                        // page.
                                        final List<JobStatus> runningJobList = rsp.getJobs();
                                        // A null list is treated as no running jobs.
                                        if (runningJobList != null) {
                                            for (JobStatus jobStatus: runningJobList) {
                                                runningJobs.put(jobStatus.getJobId(), jobStatus);
                                            }
                                        }
                                        listener.onResponse(buildResponse(
                                            totalHits,
                                            records,
                                            runningJobs,
                                            lastJobs));
                                    }, listener::onFailure)
                                ),
                                listener::onFailure)
                        );
                    } else {
                        // Calls the overridden builder, which leaves both job maps null.
                        listener.onResponse(buildResponse(request, totalHits, records));
                    }
                }, listener::onFailure)
        );
    }

}
